/*
 * Starts a drag of the row identified by key on the captured QueueDragState.
 */
package com.dorvavik.florobeat.ui.player

internal class AutoplayDragStartAction(
    private val autoplayDrag: QueueDragState,
    private val key: String,
) : () -> Unit {
    override fun invoke() = autoplayDrag.onDragStart(key)
}
