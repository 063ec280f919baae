/*
 * Starts a drag of the row with the captured key on the QueueDragState.
 */
package com.dorvavik.florobeat.ui.player

internal class ManualDragStartAction(
    private val manualDrag: QueueDragState,
    private val key: String,
) : () -> Unit {
    override fun invoke() = manualDrag.onDragStart(key)
}
