/*
 * Decides what a vertical drag on the player does, once per gesture, by checking where the finger
 * first lands. When the queue and lyrics are closed and the finger lands inside the stored dismiss
 * band, the drag is handed to dragQueueIn. Its callbacks update the shared dragging flag, the open
 * state and the release counter. A drag that lands elsewhere has its moves consumed, so no other
 * handler sees them. When the queue or lyrics are open, a drag that starts on the header handle is
 * left alone.
 */
package com.dorvavik.florobeat.ui.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

import com.dorvavik.florobeat.ui.haptics.Haptic
import com.dorvavik.florobeat.ui.haptics.Haptics

// A vertical drag that starts on the dismiss band pulls the queue in; other vertical drags are swallowed.
internal class QueueDragPointerInput(
    private val panelScrolling: Boolean,
    private val showAudioPipeline: MutableState<Boolean>,
    private val queueOpen: MutableState<Boolean>,
    private val lyricsOpen: MutableState<Boolean>,
    private val queueDragging: MutableState<Boolean>,
    private val queueReleased: MutableIntState,
    private val queueReveal: MutableFloatState,
    private val haptics: Haptics,
    private val dismissBandSpace: MutableState<LayoutCoordinates?>,
    private val dismissBandTop: MutableFloatState,
    private val dismissBandBottom: MutableFloatState,
) :
    PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // panelScrolling is fixed for this instance, so while either flag is true the handler
        // returns without waiting for any gestures.
        if (showAudioPipeline.value || panelScrolling) return
        awaitEachGesture {
            // requireUnconsumed = false lets the gesture start even when a child has already
            // consumed the press.
            val down = awaitFirstDown(requireUnconsumed = false)
            val bandSpace = dismissBandSpace.value
            // The band bounds are in root coordinates, so the press is converted too; without band
            // coordinates the raw local y is used.
            val downInRoot = bandSpace?.localToRoot(down.position)?.y ?: down.position.y
            // The small threshold counts a queue that is only a little revealed as open.
            val isOpen = queueOpen.value || lyricsOpen.value || queueReveal.floatValue > 0.01f
            val bandTop: Float
            val bandBottom: Float
            // When open, the handle is a strip at the band's root top, ART_BOX_TOP_PAD +
            // HEADER_HEIGHT tall.
            if (isOpen) {
                val top = bandSpace?.positionInRoot()?.y ?: 0f
                val handle = (ART_BOX_TOP_PAD + HEADER_HEIGHT).toPx()
                bandTop = top
                bandBottom = top + handle
            } else {
                bandTop = dismissBandTop.floatValue
                bandBottom = dismissBandBottom.floatValue
            }
            // The check is inclusive at both ends.
            val overHandle = downInRoot in bandTop..bandBottom
            if (overHandle) {
                if (!isOpen) {
                    // Travel is the band height minus the header, e.g. a band from 300 to 500 with
                    // a 60px header gives a range of 140.
                    val range = bandBottom - bandTop - HEADER_HEIGHT.toPx()
                    dragQueueIn(
                        down,
                        range,
                        queueReveal,
                        { queueDragging.value = it },
                        { open ->
                            if (open != queueOpen.value) {
                                // The haptic and the state write happen only on a real change, but
                                // the release counter below goes up on every release.
                                haptics.play(if (open) Haptic.Expand else Haptic.Tap)
                                queueOpen.value = open
                            }
                            queueReleased.intValue = queueReleased.intValue + 1
                        },
                    )
                }
            } else {
                // Returns null if the drag is cancelled before the slop is reached, and then
                // nothing more is consumed.
                awaitVerticalTouchSlopOrCancellation(down.id) { change, _ ->
                    change.consume()
                }?.let {
                    verticalDrag(it.id) { change ->
                        change.consume()
                    }
                }
            }
        }
    }
}
