/*
 * Calls onJumpTo with the index captured at construction, as a no-argument action.
 */
package com.dorvavik.florobeat.ui.player

internal class AutoplayJumpToAction(
    private val onJumpTo: (Int) -> Unit,
    private val at: Int,
) : () -> Unit {
    override fun invoke() = onJumpTo(at)
}
