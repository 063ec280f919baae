/*
 * Reads the row at the given index, then returns null as every row's content type.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.SearchResult

internal class SearchResultItemContentType(
    private val items: List<SearchResult>,
) : Function1<Int, Any?> {

    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
