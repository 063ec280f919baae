package com.dorvavik.florobeat.ui.screens

/** Resolves the lazy-list key of the shelf item at a given index. */
class ShelfItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {

    /**
     * Throws if index is outside items; the key function gets the raw element.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
