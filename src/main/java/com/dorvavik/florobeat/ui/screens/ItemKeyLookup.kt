package com.dorvavik.florobeat.ui.screens

/** Maps an index of [items] to the key of the item at that index. */
internal class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * [index] must lie within [items], and lazy lists need every key to be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
