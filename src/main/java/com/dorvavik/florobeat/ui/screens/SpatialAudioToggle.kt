package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

/** Sets the AppSettings spatialAudio setting to the toggled value. */
internal class SpatialAudioToggle : (Boolean) -> Unit {
    /**
     * Passes the switch value straight to AppSettings and changes nothing else.
     */
    override fun invoke(value: Boolean) {
        AppSettings.setSpatialAudio(value)
    }
}
