/*
 * Implements a Boolean callback that forwards each toggled value to AppSettings.setDolbyAtmos.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

internal class DolbyAtmosToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        AppSettings.setDolbyAtmos(value)
    }
}
