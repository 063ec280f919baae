/*
 * Long-press handler bound to one ShelfItem, which it forwards to onItemLongPress when invoked.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.ShelfItem

internal class LibraryGridShelfItemLongPress(
    private val onItemLongPress: (ShelfItem) -> Unit,
    private val item: ShelfItem,
) : Function0<Unit> {
    override fun invoke() {
        this.onItemLongPress.invoke(this.item)
    }
}
