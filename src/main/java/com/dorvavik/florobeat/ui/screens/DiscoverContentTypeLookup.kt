/*
 * Maps a list index to the content type computed for that item.
 */
package com.dorvavik.florobeat.ui.screens

class DiscoverContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(idx: Int) = contentType(items[idx])
}
