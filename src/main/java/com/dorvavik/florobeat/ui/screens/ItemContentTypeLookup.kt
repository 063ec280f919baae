package com.dorvavik.florobeat.ui.screens

/** Maps an index of [items] to the content type of the item at that index. */
internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * [index] must lie within [items]; a null from [contentType] means no content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
