package com.dorvavik.florobeat

import com.dorvavik.florobeat.ui.MainViewModel

/**
 * Makes the same searchFor call as SearchForAction; only the class differs.
 */
internal class SearchForRecentAction(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.searchFor(query)
}
