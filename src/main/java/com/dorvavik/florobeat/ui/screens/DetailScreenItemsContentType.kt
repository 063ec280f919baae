package com.dorvavik.florobeat.ui.screens

/** Content type for a plain item, taken from the given content type function. */
class DetailScreenItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The content type comes from the item alone; position must be within items.
     */
    override fun invoke(position: Int): Any? {
        return contentType(items[position])
    }
}
