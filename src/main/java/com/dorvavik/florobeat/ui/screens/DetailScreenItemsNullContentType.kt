package com.dorvavik.florobeat.ui.screens

/** Content type for plain items; every item has none. */
object DetailScreenItemsNullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all plain items in one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
