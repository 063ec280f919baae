/*
 * Follows one pointer from press to release, turning its x position into a balance value. The
 * nested report remembers the last sent value to filter jitter and ticks when landing on center;
 * tracked events are consumed so enclosing handlers ignore them.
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
 * Balance knob drag: pointer x maps into [-1, 1] inside the padded span, with a center detent
 * that snaps to 0.
 */
internal suspend fun AwaitPointerEventScope.balanceControlGesture(
    latest: State<Float>,
    haptics: Haptics,
    onChange: (Float) -> Unit,
) {
    // requireUnconsumed = false lets the drag start even if another handler already consumed the
    // press.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    var value = latest.value

    fun report(position: Offset) {
        val travel = KNOB_RADIUS.toPx()
        val span = (size.width - travel * 2).coerceAtLeast(1f)
        // Example: width 200 px, travel 20 gives span 160; x 100 gives 80/160 = 0.5, then 0.5*2-1
        // = 0.
        val clamped = ((position.x - travel) / span).coerceIn(0f, 1f) * 2f - 1f
        // Magnetic center detent: close to center snaps exactly to balanced.
        val snapped = if (abs(clamped) < 0.04f) 0f else clamped
        // Steps under 0.004 are dropped; the tick fires only on entering zero, not while resting
        // there.
        if (abs(snapped - value) > 0.004f) {
            if (snapped == 0f && value != 0f) haptics.play(Haptic.Tick)
            value = snapped
            onChange(snapped)
        }
    }

    report(down.position)
    var event = awaitPointerEvent()
    while (true) {
        // A missing tracked pointer ends the drag just as a release does.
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
