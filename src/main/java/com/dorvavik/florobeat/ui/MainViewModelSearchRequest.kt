package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.UiState

/**
 * Handles one search request: shows cached or prefix-matched rows at once, then fetches the
 * first page unless the exact query is already cached.
 */
internal suspend fun MainViewModel.handleSearchRequest(request: MainViewModel.SearchRequest) {
    val key = cacheKey(request.query, request.filter)
    val cached = searchCache[key]
    // Cached rows win over a prefix match; both may be absent.
    val immediate = cached?.rows ?: prefixMatch(request.query, request.filter)
    // Loading appears only when nothing is known, so rows already on hand are never swapped for a
    // spinner.
    _results.value = if (immediate != null) UiState.Success(immediate) else UiState.Loading

    if (cached != null) {
        // Cache hit: no network, just resume paging from the cached continuation.
        searchSession = SearchSession(
            key,
            request.requestId,
            request.filter,
            cached.continuation,
        )
    } else {
        val result = YtMusicRepository.searchPage(request.query, request.filter)
        // A newer request owns the results now; drop this stale outcome.
        if (request.requestId != newestRequestId.get()) return
        // A failure replaces any prefix rows already shown with an error.
        result.fold(
            onSuccess = { _results.value = published(it, key, request.requestId) },
            onFailure = { _results.value = UiState.Error(friendly(it)) },
        )
    }
}
