/*
 * Wraps AppSettings as a (Boolean) -> Unit callback that passes each value unchanged to
 * setReduceDynamicBlur.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

internal class ReduceDynamicBlurSetter(private val settings: AppSettings) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        settings.setReduceDynamicBlur(enabled)
    }
}
