/*
 * Boolean callback object; each invoke hands its argument to AppSettings.setLyricsBlur.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

internal class LyricsBlurToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        AppSettings.setLyricsBlur(value)
    }
}
