package com.dorvavik.florobeat.ui.screens

/**
 * Returns null for every item, so no item supplies a content type of its own.
 */
internal object ArtistShelfGridNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
