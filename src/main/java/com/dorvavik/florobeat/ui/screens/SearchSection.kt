/*
 * A group of search results under an optional title, with its rows held as a list.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.SearchResult

internal data class SearchSection(

    val title: String?,

    val rows: List<SearchResult>

)
