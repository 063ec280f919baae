package com.dorvavik.florobeat.ui.screens

/** Default content type for `itemsIndexed(...)`: reads the item at the index, then gives no content type. */
internal class NullIndexedItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read makes an out-of-range index throw, as in the other lookups.
        items[index]
        return null
    }
}
