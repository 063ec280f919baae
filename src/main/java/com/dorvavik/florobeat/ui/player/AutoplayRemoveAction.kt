/*
 * Calls onRemove with the captured index, as a no-argument click action.
 */
package com.dorvavik.florobeat.ui.player

internal class AutoplayRemoveAction(
    private val onRemove: (Int) -> Unit,
    private val at: Int,
) : () -> Unit {
    override fun invoke() = onRemove(at)
}
