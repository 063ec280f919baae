package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

/**
 * Saves the reduceAnimation boolean to the app settings.
 */
internal class ReduceAnimationToggle : (Boolean) -> Unit {
    /**
     * Passes the switch value straight to AppSettings and changes nothing else.
     */
    override fun invoke(value: Boolean) {
        AppSettings.setReduceAnimation(value)
    }
}
