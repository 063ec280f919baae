/*
 * Binds a ShelfItem to a callback, yielding a no-argument action that passes that item.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.ShelfItem

internal class ShelfItemClickAction(
    private val onItemClick: (ShelfItem) -> Unit,
    private val item: ShelfItem,
) : () -> Unit {

    override fun invoke() {
        return onItemClick.invoke(item)
    }
}
