/*
 * Function object taking a Boolean and forwarding it to AppSettings.setSkipSilence.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

internal class SkipSilenceToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        AppSettings.setSkipSilence(value)
    }
}
