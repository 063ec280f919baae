/*
 * Adapts the view model's filter-change handler into a one-argument function that takes a search
 * filter.
 */
package com.dorvavik.florobeat

import com.dorvavik.florobeat.data.model.SearchFilter
import com.dorvavik.florobeat.ui.MainViewModel

internal class FilterChangeAction(private val viewModel: MainViewModel) : (SearchFilter) -> Unit {
    override fun invoke(filter: SearchFilter) = viewModel.onFilterChange(filter)
}
