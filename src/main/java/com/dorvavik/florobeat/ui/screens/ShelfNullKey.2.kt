package com.dorvavik.florobeat.ui.screens

/** Content type provider that assigns no content type to any item. */
object ShelfNullKey : (Any?) -> Any? {

    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
