package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository

internal suspend fun MainViewModel.handleTypeahead(query: String) {
    // A blank query shows no typeahead rows.
    if (query.isBlank()) {
        _typeaheadResults.value = emptyList()
        return
    }
    // Without suggestions there is nothing to show media rows under.
    if (_suggestions.value.isEmpty()) {
        _typeaheadResults.value = emptyList()
        return
    }
    // A failed fetch is treated as no rows rather than an error.
    val top = YtMusicRepository.searchTypeahead(query).getOrNull()
    // The user may have moved on while the rows were loading.
    if (_query.value != query) {
        _typeaheadResults.value = emptyList()
        return
    }
    // At most eight rows are shown; a null result clears the list.
    _typeaheadResults.value = (top?.rows ?: emptyList()).take(8)
}
