/*
 * Implements (Boolean) -> Unit; invoking an instance passes the given flag to
 * AppSettings.setSmartFadeEnabled.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

internal class SmartFadeEnabledToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        AppSettings.setSmartFadeEnabled(value)
    }
}
