/*
 * Forwards each vertical drag delta to the shared QueueDragState's onDrag.
 */
package com.dorvavik.florobeat.ui.player

internal class ManualDragOnDrag(
    private val receiver: QueueDragState,
) : (Float) -> Unit {
    override fun invoke(delta: Float) = receiver.onDrag(delta)
}
