package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

/**
 * Writes the toggled value to the AppSettings syncedLyrics setting unchanged.
 */
private class SyncedLyricsToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        AppSettings.setSyncedLyrics(value)
    }
}
