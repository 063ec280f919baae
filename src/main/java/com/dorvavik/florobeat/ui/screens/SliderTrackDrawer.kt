package com.dorvavik.florobeat.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Slider track drawing callback that draws nothing. */
internal object SliderTrackDrawer : (DrawScope, Offset, Color) -> Unit {
    /**
     * Ignores all three arguments, so this callback draws no track at all.
     */
    override fun invoke(drawScope: DrawScope, offset: Offset, color: Color) {}
}
