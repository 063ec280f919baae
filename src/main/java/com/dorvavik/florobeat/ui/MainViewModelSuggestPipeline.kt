package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository

internal suspend fun MainViewModel.handleSuggest(token: String) {
    if (!token.isStillWanted) return
    val fetched = YtMusicRepository.searchSuggestions(token).getOrNull() ?: return
    // The query may have changed while the suggestions were loading.
    if (!token.isStillWanted) return
    // The typed token leads; fetched entries matching it regardless of case are dropped as
    // duplicates.
    _suggestions.value = listOf(token) + fetched.filterNot { it.equals(token, ignoreCase = true) }
}
