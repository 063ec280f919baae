/*
 * Wraps AppSettings as a (Boolean) -> Unit callback that passes each value unchanged to
 * setCanvasOverCellular.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.settings.AppSettings

internal class CanvasOverCellularSetter(private val settings: AppSettings) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        settings.setCanvasOverCellular(enabled)
    }
}
