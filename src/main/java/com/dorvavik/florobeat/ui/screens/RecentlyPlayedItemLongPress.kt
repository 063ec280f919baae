/*
 * Binds one item to the long-press callback so it can be invoked without arguments.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.ShelfItem

internal class RecentlyPlayedItemLongPress(
    private val onItemLongPress: (ShelfItem) -> Unit,
    private val item: ShelfItem,
) : () -> Unit {
    override fun invoke() = onItemLongPress(item)
}
