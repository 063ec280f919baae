package com.dorvavik.florobeat.ui.screens

/** Resolves the lazy-list content type of the shelf item at a given index. */
class ShelfItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    /**
     * Throws if index is outside items; the element is passed uncast.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
