/*
 * Ends the current drag on the shared QueueDragState when invoked.
 */
package com.dorvavik.florobeat.ui.player

internal class AutoplayDragOnDragEnd(
    private val receiver: QueueDragState,
) : () -> Unit {
    override fun invoke() = receiver.onDragEnd()
}
