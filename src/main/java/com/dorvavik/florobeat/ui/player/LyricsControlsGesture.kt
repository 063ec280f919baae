/*
 * Watches the Initial pass, before children see events. It calls the latest reveal callback only
 * for a single-finger tap in the lower half that never leaves the slop. The handler is rebuilt
 * when enabled changes, and while disabled it returns at once.
 */
package com.dorvavik.florobeat.ui.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange

/**
 * Allows taps to drift two and a half times the system touch slop.
 */
private const val TAP_SLOP_FACTOR = 2.5f

@Composable
fun Modifier.revealLyricsControlsOnTap(
    enabled: Boolean,
    onReveal: () -> Unit,
): Modifier {
    val currentOnReveal = rememberUpdatedState(onReveal)
    val detector = remember(enabled, currentOnReveal) {
        PointerInputEventHandler {
            if (!enabled) return@PointerInputEventHandler
            val tapSlop = viewConfiguration.touchSlop * TAP_SLOP_FACTOR
            awaitEachGesture {
                // This still sees the down if something has already consumed it.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                // Only taps on the lower half reveal the controls.
                if (down.position.y < size.height / 2f) return@awaitEachGesture

                var event = awaitPointerEvent(pass = PointerEventPass.Initial)
                var moved = false
                while (true) {
                    // If the original pointer disappears, the gesture ends without a reveal.
                    val pointer = event.changes.firstOrNull { it.id == down.id }
                        ?: return@awaitEachGesture
                    val keepsTap =
                        (pointer.position - down.position).getDistance() <= tapSlop &&
                            event.changes.size <= 1
                    // Once the tap leaves the slop or a second finger lands, it is spoiled even if
                    // it returns.
                    if (!keepsTap) moved = true
                    // While it is still a tap, its jitter reaches children as consumed.
                    if (keepsTap && pointer.positionChange() != Offset.Zero) {
                        pointer.consume()
                    }
                    if (!pointer.pressed) {
                        if (!moved) {
                            // Consuming the release keeps children from treating it as their own
                            // click.
                            pointer.consume()
                            currentOnReveal.value()
                        }
                        return@awaitEachGesture
                    }
                    event = awaitPointerEvent(pass = PointerEventPass.Initial)
                }
            }
        }
    }
    return pointerInput(enabled, detector)
}
