/*
 * Binds a ShelfItem to a long-press callback as a no-argument action passing it.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.ShelfItem

internal class ShelfItemLongClickAction(
    private val onItemLongPress: (ShelfItem) -> Unit,
    private val item: ShelfItem,
) : () -> Unit {

    override fun invoke() {
        return onItemLongPress.invoke(item)
    }
}
