/*
 * Boolean handler with no state; each call passes the value to AppSettings.setShowNerdStats.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

internal class ShowNerdStatsToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        AppSettings.setShowNerdStats(value)
    }
}
