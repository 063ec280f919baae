/*
 * Calls onJumpTo with the captured index, as a no-argument click action.
 */
package com.dorvavik.florobeat.ui.player

internal class ManualJumpToAction(
    private val onJumpTo: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onJumpTo(index)
}
