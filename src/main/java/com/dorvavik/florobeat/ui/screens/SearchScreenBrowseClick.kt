/*
 * Click action that, when invoked, passes the item of a browse search result to the given
 * callback.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.BrowseItem
import com.dorvavik.florobeat.data.model.SearchResult

private class SearchScreenBrowseClick(

    private val onBrowseClick: (BrowseItem) -> Unit,

    private val result: SearchResult

) : Function0<Unit> {

    override fun invoke() {

        // Throws ClassCastException unless result is SearchResult.Browse.
        this.onBrowseClick((result as SearchResult.Browse).item)

    }

}
