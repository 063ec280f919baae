/*
 * Wraps the view model's loading of further search results as a no-argument callable.
 */
package com.dorvavik.florobeat

import com.dorvavik.florobeat.ui.MainViewModel

internal class LoadMoreSearchResultsAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadMoreSearchResults()
}
