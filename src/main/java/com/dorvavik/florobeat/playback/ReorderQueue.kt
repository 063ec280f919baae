package com.dorvavik.florobeat.playback

import android.os.Bundle

/**
 * [ACTION_REORDER_QUEUE]: the queue from [EXTRA_REORDER_FROM] on takes the order
 * [EXTRA_REORDER_ORDER] lists (for each new position, the queue index of the item that moves
 * there). The items are moved, not replaced, so the playing one plays on undisturbed.
 */
internal fun PlaybackService.reorderQueue(args: Bundle) {
    val p = player ?: return
    val from = args.getInt(EXTRA_REORDER_FROM)
    val order = args.getIntArray(EXTRA_REORDER_ORDER) ?: return
    // Which original item sits at each position as the moves are made.
    val at = order.indices.map { from + it }.toMutableList()
    if (order.sorted() != at || from + order.size > p.mediaItemCount) return
    for ((i, index) in order.withIndex()) {
        val j = at.indexOf(index)
        if (j == i) continue
        p.moveMediaItem(from + j, from + i)
        at.add(i, at.removeAt(j))
    }
    saveQueueSnapshotImmediately(p)
}
