/*
 * Adapts a per-item content type function to the index-based form a lazy grid asks for, by looking
 * up the item at that index.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.ShelfItem

internal class LibraryGridPageContentTypeOf(
    private val contentType: (ShelfItem) -> Any?,
    private val items: List<ShelfItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.contentType(this.items[index])
    }
}
