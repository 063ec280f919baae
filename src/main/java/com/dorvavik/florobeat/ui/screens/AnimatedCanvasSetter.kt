/*
 * Wraps AppSettings as a (Boolean) -> Unit callback that passes each value unchanged to
 * setAnimatedCanvas.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

internal class AnimatedCanvasSetter(private val settings: AppSettings) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        settings.setAnimatedCanvas(enabled)
    }
}
