/*
 * Binds an item and its shelf so that a call with no arguments passes the item and the shelf's
 * title.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.ShelfItem

internal class ShelfItemClick(
    private val onItemClick: (ShelfItem, String) -> Unit,
    private val item: ShelfItem,
    private val shelf: HomeShelf,
) : () -> Unit {
    override fun invoke() = onItemClick(item, shelf.title)
}
