/*
 * Binds one shelf to the active-shelf-change callback so selecting it becomes a no-argument
 * action.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.HomeShelf

internal class DetailShelfChangeAction(
    private val onActiveShelfChange: (HomeShelf) -> Unit,
    private val shelf: HomeShelf,
) : () -> Unit {
    override fun invoke() = onActiveShelfChange(shelf)
}
