package com.dorvavik.florobeat.ui.player

import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.runtime.withFrameNanos

/** Scrolls the queue list once per frame by [QueueDragState.autoScrollSpeed] (per second) times the
 *  elapsed seconds, capped at 1/30 s per frame, and reports each step via [QueueDragState.onScrolled].
 *  Stops as soon as a scroll step makes no progress. */
internal suspend fun autoScrollQueue(scope: ScrollScope, state: QueueDragState) {
    // The first frame only sets the time baseline; no scroll happens on it.
    var lastTime = withFrameNanos { it }
    while (true) {
        val time = withFrameNanos { it }
        // A 100 ms gap is capped at 1/30 s, so speed 900 scrolls 30 px.
        val seconds = ((time - lastTime) / 1_000_000_000f).coerceAtMost(1f / 30f)
        lastTime = time
        val applied = scope.scrollBy(state.autoScrollSpeed * seconds)
        // Also ends the loop when the speed is zero.
        if (applied == 0f) break
        state.onScrolled()
    }
}
