/*
 * Sets a lyric line's layer transform each time the layer is drawn. It scales the line about the
 * middle of its right edge when alignEnd is set, otherwise about its left edge, and applies
 * lineAlpha. When staggerDelay is positive, it also offsets the line vertically so it trails the
 * current scroll run. The states are read inside the layer block, so their changes are picked up
 * when the layer is updated.
 */
package com.dorvavik.florobeat.ui.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

import com.dorvavik.florobeat.data.lyrics.LyricRun

import kotlin.ranges.coerceIn

internal class LyricLineGraphicsLayer(
    private val alignEnd: Boolean, private val staggerDelay: Float, private val since: MutableFloatState, private val scale: State<Float>, private val lineAlpha: State<Float>,
    private val scrollRun: MutableState<LyricRun>
): (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
            graphicsLayer.scaleX = scale.value
            graphicsLayer.scaleY = scale.value
            graphicsLayer.transformOrigin = TransformOrigin(if (alignEnd) 1f else 0f, 0.5f)
            graphicsLayer.alpha = lineAlpha.value
            // Staggered lines lag behind the scroll by the difference of the eased progress
            graphicsLayer.translationY = if (staggerDelay <= 0f) {
                0f
            } else {
                // The offset is delta times the gap between the eased progress at s and at s minus
                // staggerDelay. Both fractions are clamped to 0..1, so the gap is 0 at s = 0 and
                // again once s reaches durationMs + staggerDelay, leaving the line back in place.
                val s = since.floatValue
                val run = scrollRun.value
                run.delta * (LYRIC_EASING.transform((s / run.durationMs).coerceIn(0f, 1f)) -
                    LYRIC_EASING.transform(((s - staggerDelay) / run.durationMs).coerceIn(0f, 1f)))
            }
    }
}
