package com.dorvavik.florobeat.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Slider tick drawing callback that draws nothing. */
internal object NoSliderTicks : (DrawScope, Offset, Color) -> Unit {
    /**
     * Ignores all three arguments, so this callback draws no tick at all.
     */
    override fun invoke(drawScope: DrawScope, offset: Offset, color: Color) {}
}
