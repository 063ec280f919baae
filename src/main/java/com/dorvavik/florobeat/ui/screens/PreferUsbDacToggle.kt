/*
 * Stateless Boolean callback; calling it passes the value to AppSettings.setPreferUsbDac.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

internal class PreferUsbDacToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        AppSettings.setPreferUsbDac(value)
    }
}
