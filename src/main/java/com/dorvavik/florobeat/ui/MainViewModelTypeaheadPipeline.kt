package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository

internal suspend fun MainViewModel.handleTypeahead(token: String) {
    // A blank query shows no typeahead rows.
    if (token.isBlank()) {
        _typeaheadResults.value = emptyList()
        return
    }
    // Without suggestions there is nothing to show media rows under.
    if (_suggestions.value.isEmpty()) {
        _typeaheadResults.value = emptyList()
        return
    }
    // A failed fetch is treated as no rows rather than an error.
    val top = YtMusicRepository.searchTypeahead(token).getOrNull()
    // The user may have moved on while the rows were loading.
    if (_query.value != token) {
        _typeaheadResults.value = emptyList()
        return
    }
    // At most eight rows are shown; a null result clears the list.
    _typeaheadResults.value = (top?.rows ?: emptyList()).take(8)
}
