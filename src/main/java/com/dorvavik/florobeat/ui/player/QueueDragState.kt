package com.dorvavik.florobeat.ui.player

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChange

/** Auto-scroll speed, in px per second, while a dragged row is held near the list's edge. */
private const val AUTO_SCROLL_SPEED = 900f

/**
 * Drag-to-reorder of one queue section (the listener's rows or the autoplay rows). The dragged row
 * trades places with each row whose middle it passes; the queue changes once, on release, through
 * [onReorder] (the section's first index and, per new position, the index that moves there).
 */
class QueueDragState(
    private val list: LazyListState,
    private val onReorder: (from: Int, order: IntArray) -> Unit,
) {
    /** The section's row keys in their shown order; a drag reorders them before the queue does. */
    var keys by mutableStateOf(emptyList<String>())
        private set
    var draggedKey by mutableStateOf<String?>(null)
        private set
    var autoScrollSpeed by mutableFloatStateOf(0f)
        private set
    private var base = 0
    private var firstMovable = 0
    private var before = emptyList<String>()
    private var startOffset = 0
    private var travel by mutableFloatStateOf(0f)

    /** Takes the section from the queue; a drag in progress keeps its own order until release. */
    fun update(keys: List<String>, base: Int, firstMovable: Int) {
        if (draggedKey != null) return
        this.keys = keys
        this.base = base
        this.firstMovable = firstMovable
    }

    private fun dragged() = list.layoutInfo.visibleItemsInfo.firstOrNull { it.key == draggedKey }

    /** Drawn where it began plus the finger's travel, so swaps and scrolling keep it under the finger. */
    val renderOffset: Float get() = dragged()?.let { startOffset + travel - it.offset } ?: 0f

    fun onDragStart(key: String) {
        val item = list.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key } ?: return
        before = keys
        startOffset = item.offset
        travel = 0f
        draggedKey = key
    }

    fun onDrag(delta: Float) {
        travel += delta
        onScrolled()
    }

    /** After the finger or the list moved: swap past crossed rows, and scroll when near an edge. */
    fun onScrolled() {
        val item = dragged() ?: return
        val top = startOffset + travel
        val middle = top + item.size / 2f
        val at = keys.indexOf(draggedKey)
        // Only centres are compared, so a row that has just been passed (and not yet laid out
        // again) is not swapped back.
        val rows = list.layoutInfo.visibleItemsInfo.filter { keys.indexOf(it.key) >= firstMovable }
        val target = rows.lastOrNull { keys.indexOf(it.key) > at && middle > it.offset + it.size / 2f }
            ?: rows.firstOrNull { keys.indexOf(it.key) in 0 until at && middle < it.offset + it.size / 2f }
        if (target != null) keys = keys.toMutableList().apply { add(keys.indexOf(target.key), removeAt(at)) }
        val info = list.layoutInfo
        autoScrollSpeed = when {
            top < info.viewportStartOffset + item.size / 2f -> -AUTO_SCROLL_SPEED
            top + item.size > info.viewportEndOffset - item.size / 2f -> AUTO_SCROLL_SPEED
            else -> 0f
        }
    }

    fun onDragEnd() {
        if (draggedKey == null) return
        draggedKey = null
        autoScrollSpeed = 0f
        if (keys != before) onReorder(base, keys.map { base + before.indexOf(it) }.toIntArray())
    }
}

/**
 * Pulls the queue panel in with a vertical drag that began at [down]: upward travel over [range]
 * px reveals it fully. Released past half way it opens, else it closes ([onRelease]).
 */
internal suspend fun AwaitPointerEventScope.dragQueueIn(
    down: PointerInputChange,
    range: Float,
    reveal: MutableFloatState,
    onDragging: (Boolean) -> Unit,
    onRelease: (Boolean) -> Unit,
) {
    val start = reveal.floatValue
    var travel = 0f
    val drag = awaitVerticalTouchSlopOrCancellation(down.id) { change, over ->
        change.consume()
        travel = over
    } ?: return
    onDragging(true)
    fun follow() { reveal.floatValue = (start - travel / range.coerceAtLeast(1f)).coerceIn(0f, 1f) }
    follow()
    verticalDrag(drag.id) { change ->
        travel += change.positionChange().y
        change.consume()
        follow()
    }
    onDragging(false)
    onRelease(reveal.floatValue > 0.5f)
}
