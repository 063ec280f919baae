/*
 * Calls onRemove with the captured index, as a no-argument click action.
 */
package com.dorvavik.florobeat.ui.player

internal class ManualRemoveAction(
    private val onRemove: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onRemove(index)
}
