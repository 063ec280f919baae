/*
 * Builds a lazy-list key for an index by passing the index and the item there to key.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.SearchResult

internal class SearchResultItemKey(
    private val key: (Int, SearchResult) -> Any,
    private val items: List<SearchResult>,
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any = key(index, items[index])
}
