/*
 * Follows one pointer from press to release, mapping its y position to a gain where the top edge
 * is +range and the bottom is -range. Values pass through snapGain, and each reported change plays
 * a tick; tracked events are consumed so enclosing handlers ignore them.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import com.dorvavik.florobeat.ui.haptics.Haptic
import com.dorvavik.florobeat.ui.haptics.Haptics
import kotlin.math.abs

/**
 * Band fader drag: pointer y maps into [-range, range] (top is +range) inside the padded span,
 * snapped with [snapGain].
 */
internal suspend fun AwaitPointerEventScope.bandFaderGesture(
    latest: State<Float>,
    range: Float,
    haptics: Haptics,
    onChange: (Float) -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    var value = latest.value

    fun report(position: Offset) {
        val travel = KNOB_RADIUS.toPx()
        val span = (size.height - travel * 2).coerceAtLeast(1f)
        val fraction = ((position.y - travel) / span).coerceIn(0f, 1f)
        // Example: height 300, travel 20 gives span 260; y 85 gives 65/260 = 0.25, so
        // (1-0.5)*range = 0.5*range before snapping.
        val snapped = snapGain((1f - fraction * 2f) * range, range)
        // Comparing after snapping filters out moves that snap to the same gain.
        if (abs(snapped - value) > 0.001f) {
            haptics.play(Haptic.Tick)
            value = snapped
            onChange(snapped)
        }
    }

    report(down.position)
    var event = awaitPointerEvent()
    while (true) {
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) {
            change.consume()
            break
        }
        if (change.positionChanged()) {
            change.consume()
            report(change.position)
        }
        event = awaitPointerEvent()
    }
}
