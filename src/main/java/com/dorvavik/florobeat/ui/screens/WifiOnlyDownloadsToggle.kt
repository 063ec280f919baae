/*
 * Implementing (Boolean) -> Unit lets an instance be passed directly as a Boolean handler; it
 * keeps no state itself.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

/**
 * Writes the AppSettings wifiOnlyDownloads setting.
 */
internal class WifiOnlyDownloadsToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        AppSettings.setWifiOnlyDownloads(value)
    }
}
