/*
 * Click handler bound to one ShelfItem, which it forwards to onItemClick when invoked.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.ShelfItem

internal class LibraryGridPageItemClick(
    private val onItemClick: (ShelfItem) -> Unit,
    private val item: ShelfItem,
) : Function0<Unit> {
    override fun invoke() {
        this.onItemClick.invoke(this.item)
    }
}
