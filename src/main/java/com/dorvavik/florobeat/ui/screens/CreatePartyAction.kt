/*
 * Creates a party, puts the failure's message (or its text when the message is null) into failure,
 * then clears busy.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.runtime.MutableState

import com.dorvavik.florobeat.data.listentogether.ListenTogether

internal suspend fun createPartyAction(failure: MutableState<String?>, busy: MutableState<Boolean>) {
    failure.value = ListenTogether.createParty().exceptionOrNull()?.let { it.message ?: it.toString() }
    busy.value = false
}
