package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository

internal suspend fun MainViewModel.handleSuggest(query: String) {
    if (!query.isStillWanted) return
    val fetched = YtMusicRepository.searchSuggestions(query).getOrNull() ?: return
    // The query may have changed while the suggestions were loading.
    if (!query.isStillWanted) return
    // The typed query leads; fetched entries matching it regardless of case are dropped as
    // duplicates.
    _suggestions.value = listOf(query) + fetched.filterNot { it.equals(query, ignoreCase = true) }
}
