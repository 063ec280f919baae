/*
 * Implementing (Boolean) -> Unit lets an instance be passed directly wherever a Boolean handler is
 * expected, with no wrapping lambda.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

/**
 * Toggles the AppSettings filterNonMusicAudio setting.
 */
internal class FilterNonMusicAudioToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        AppSettings.setFilterNonMusicAudio(value)
    }
}
