/*
 * Maps a list index to the key that the key function computes for the item at that index.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.ShelfItem

internal class LibraryGridShelfKeyOf(
    private val key: (ShelfItem) -> Any,
    private val items: List<ShelfItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return this.key(this.items[index])
    }
}
