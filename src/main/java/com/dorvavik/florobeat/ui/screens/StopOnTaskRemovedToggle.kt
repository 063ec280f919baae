/*
 * A stateless Boolean callback whose every invocation forwards the value to
 * AppSettings.setStopOnTaskRemoved.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

internal class StopOnTaskRemovedToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        AppSettings.setStopOnTaskRemoved(value)
    }
}
