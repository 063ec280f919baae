package com.dorvavik.florobeat.ui.screens

/** Default content type for `items(...)`: no content type for any item. */
internal object NullItemContentType : (Any?) -> Any? {
    /**
     * A null type for every item lets any item's layout be reused for any other.
     */
    override fun invoke(item: Any?): Any? = null
}
