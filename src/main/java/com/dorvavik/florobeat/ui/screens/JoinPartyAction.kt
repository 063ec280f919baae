/*
 * Joins the party whose code was typed and stores any failure message. The input is cleared only
 * when joining succeeds, then busy is reset.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.runtime.MutableState

import com.dorvavik.florobeat.data.listentogether.ListenTogether

internal suspend fun joinPartyAction(
    codeInput: MutableState<String>,
    failure: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    val typed = codeInput.value
    failure.value = ListenTogether.joinParty(typed).exceptionOrNull()?.let { it.message ?: it.toString() }
    if (failure.value == null) codeInput.value = ""
    busy.value = false
}
