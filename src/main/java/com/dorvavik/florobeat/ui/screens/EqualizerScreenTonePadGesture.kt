/*
 * Follows one pointer from press to release, turning its position into an (x, y) grid step via
 * stepAt with the puck radius as inset. The report closure remembers the last pair, seeded from
 * the states, so ticks and onChange happen only when a step changes.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.toSize
import com.dorvavik.florobeat.ui.haptics.Haptic
import com.dorvavik.florobeat.ui.haptics.Haptics

/**
 * Tone pad drag: the pointer position maps to a grid step on each axis; a change of step
 * ticks and is reported.
 */
internal suspend fun AwaitPointerEventScope.tonePadGesture(
    latestX: State<Int>,
    latestY: State<Int>,
    steps: Int,
    haptics: Haptics,
    onChange: (Int, Int) -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    var lastX = latestX.value
    var lastY = latestY.value

    fun report(position: Offset) {
        val (stepX, stepY) = stepAt(position, size.toSize(), PUCK_RADIUS.toPx(), steps)
        // A change on either axis reports both steps together, so the callback always receives a
        // complete pair.
        if (stepX != lastX || stepY != lastY) {
            lastX = stepX
            lastY = stepY
            haptics.play(Haptic.Tick)
            onChange(stepX, stepY)
        }
    }

    report(down.position)
    var event = awaitPointerEvent()
    while (true) {
        // The loop ends when the tracked pointer is released or no longer appears in the event.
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
