package com.dorvavik.florobeat.ui.screens

/**
 * Returns null for every item, so no item supplies a content type of its own.
 */
internal object DetailSectionNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
