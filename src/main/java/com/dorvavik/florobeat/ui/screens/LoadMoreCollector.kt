package com.dorvavik.florobeat.ui.screens

import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects pairs of (index, item count) and calls the latest load-more callback once the
 * index comes within three of the count, unless a load is already running.
 */
internal class LoadMoreCollector<T> internal constructor(
    private val loadingMore: Boolean,
    private val loadMoreDelegate: State<() -> Unit>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(pair: Pair<Int, Int>) {
        val (lastVisible, count) = pair
        // Fires within three of the end; with count 20, lastVisible 17 and above trigger. An empty
        // list (count 0) never triggers. loadingMore is fixed when the collector is built.
        if (!loadingMore && count > 0 && lastVisible >= count - 3) {
            // Reads the State at emit time, so the most recent callback runs, not the one at
            // construction.
            loadMoreDelegate.value.invoke()
        }
    }
}
