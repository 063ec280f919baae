/*
 * Runs one update check, raising checkingUpdate while it runs and storing the result in
 * updateCheckResult.
 */
package com.dorvavik.florobeat.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dorvavik.florobeat.data.AppUpdateChecker
import com.dorvavik.florobeat.data.update.UpdateCheckResult

internal suspend fun checkForAboutUpdate(
    context: Context,
    checkingUpdate: MutableState<Boolean>,
    updateCheckResult: MutableState<UpdateCheckResult>,
) {
    checkingUpdate.value = true
    val result = AppUpdateChecker.check(true, context)
    // The result is stored before the flag drops, so it is already set when checking ends.
    updateCheckResult.value = result
    checkingUpdate.value = false
}
