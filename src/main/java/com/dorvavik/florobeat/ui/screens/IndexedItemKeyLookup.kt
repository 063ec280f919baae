package com.dorvavik.florobeat.ui.screens

/** Maps an index of [items] to the key of the index and item, for `itemsIndexed(...)`. */
internal class IndexedItemKeyLookup<T>(
    private val key: (Int, T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * [key] also gets the index, so equal items can still get distinct keys.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
