/*
 * Adapts a per-item content-type function so it takes an index into items.
 */
package com.dorvavik.florobeat.ui.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int?, Any?> {

    override fun invoke(i: Int?): Any? = contentType(items[i!!])
}
