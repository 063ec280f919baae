/*
 * Binds an item and its shelf so that a call with no arguments reports the item with the shelf's
 * title.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.ShelfItem

internal class DiscoverItemClick(
    private val onItemClick: (ShelfItem, String) -> Unit,
    private val item: ShelfItem,
    private val discoverShelf: HomeShelf,
) : () -> Unit {
    override fun invoke() = onItemClick(item, discoverShelf.title)
}
