/*
 * Forwards a query string to the view model's searchFor as a one-argument callable.
 */
package com.dorvavik.florobeat

import com.dorvavik.florobeat.ui.MainViewModel

internal class SearchForAction(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.searchFor(query)
}
