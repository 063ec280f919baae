package com.dorvavik.florobeat.playback

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.SearchFilter
import com.dorvavik.florobeat.data.model.SearchResult

/** Searches with the ALL filter; returns null when the search fails. */
internal suspend fun searchAllResults(safeQuery: String): List<SearchResult>? =
    YtMusicRepository.search(safeQuery, SearchFilter.ALL).getOrNull()
