package com.dorvavik.florobeat.ui.screens

import kotlinx.coroutines.flow.FlowCollector

internal class SearchLoadMoreCollector(
    private val loadingMore: Boolean,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (last, total) = value
        // No request while a page is already loading, and none for an empty list.
        if (loadingMore || total <= 0) return
        // Load the next page once the last visible row is within four of the end.
        if (last >= total - 4) onLoadMore()
    }
}
