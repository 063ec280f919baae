/*
 * Boolean callback; each invocation hands the value to AppSettings.setSyncedLyrics unchanged.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

internal class SyncedLyricsToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        AppSettings.setSyncedLyrics(value)
    }
}
