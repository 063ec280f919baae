/*
 * Handles vertical drags on one addon row and reorders a shared live list while the pointer moves.
 * All state sits in Compose state objects passed in, so the screen and the handler see the same
 * dragged id, offset and order. Drag start records the row's starting index and freezes the row
 * pitch. Each move adds to a clamped offset and swaps the row one slot at a time. Drag end hands
 * the live order to onReorder, and cancel restores the addons list.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.dorvavik.florobeat.data.sources.SourceConfig

/** Live drag reorder: updates [liveOrder] during drag; applies via [onReorder] on drag end. */
internal class ReorderableAddonsDragHandler(
    private val config: SourceConfig,
    private val draggedDelegate: MutableState<String?>,
    private val totalDragDelegate: MutableFloatState,
    private val liveOrderDelegate: MutableState<List<SourceConfig>>,
    private val startIndexDelegate: MutableIntState,
    private val pitchPxDelegate: MutableFloatState,
    private val lockedPitchPxDelegate: MutableFloatState,
    private val onReorder: (List<SourceConfig>) -> Unit,
    private val addons: List<SourceConfig>,
) : PointerInputEventHandler {
    /**
     * These delegates read and write the passed-in state objects, so each write is seen wherever
     * that state is observed.
     */
    private var dragged by draggedDelegate
    private var totalDrag by totalDragDelegate
    private var liveOrder by liveOrderDelegate
    private var startIndex by startIndexDelegate
    private val pitchPx by pitchPxDelegate
    private var lockedPitchPx by lockedPitchPxDelegate

    override suspend fun PointerInputScope.invoke() {
        // The pitch is locked at drag start, so a change in row height during the drag does not
        // shift the swap thresholds.
        detectDragGestures(
            onDragStart = {
                dragged = config.id
                totalDrag = 0f
                startIndex = liveOrder.indexOfFirst { it.id == config.id }
                lockedPitchPx = pitchPx
            },
            onDragEnd = {
                dragged = null
                totalDrag = 0f
                onReorder(liveOrder)
            },
            onDragCancel = {
                dragged = null
                totalDrag = 0f
                liveOrder = addons
            },
        ) { change, drag ->
            change.consume()
            val pitch = lockedPitchPx
            // With no measured row pitch yet, movement is ignored, which avoids dividing by zero.
            if (pitch <= 0f) return@detectDragGestures
            var currentIdx = liveOrder.indexOfFirst { it.id == config.id }
            if (currentIdx < 0) return@detectDragGestures
            val baseIdx = startIndex
            // The clamp keeps the offset inside the list. With start index 1, 4 rows and pitch 50,
            // the range is -50 to 100.
            val maxUp = -baseIdx * pitch
            val maxDown = (liveOrder.lastIndex - baseIdx) * pitch
            totalDrag = (totalDrag + drag.y).coerceIn(maxUp, maxDown)
            // Swap one slot at a time once the drag passes 0.6 of a row beyond the current slot
            while (true) {
                val draggedSlots = totalDrag / pitch
                val currentSlots = (currentIdx - baseIdx).toFloat()
                // With pitch 50 and offset 80, the drag covers 1.6 slots against a current 0, so
                // the row moves down one. The loop repeats so that fast drags can cross several
                // rows.
                if (draggedSlots > currentSlots + 0.6f && currentIdx < liveOrder.lastIndex) {
                    val next = currentIdx + 1
                    val list = liveOrder.toMutableList()
                    list.add(next, list.removeAt(currentIdx))
                    liveOrder = list
                    currentIdx = next
                } else if (draggedSlots < currentSlots - 0.6f && currentIdx > 0) {
                    val prev = currentIdx - 1
                    val list = liveOrder.toMutableList()
                    list.add(prev, list.removeAt(currentIdx))
                    liveOrder = list
                    currentIdx = prev
                } else {
                    break
                }
            }
        }
    }
}
