package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.UiState
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Loads the explore tab: moods and genres, and the explore page's shelves, side by side. */
internal suspend fun MainViewModel.fetchExplore() = coroutineScope {
    val moods = async { YtMusicRepository.moodsAndGenres() }
    val shelves = async { YtMusicRepository.explore() }
    val m = moods.await()
    val s = shelves.await()
    val feed = MainViewModel.ExploreFeed(m.getOrElse { emptyList() }, s.getOrElse { emptyList() }.filter { it.items.isNotEmpty() })
    when {
        feed.moods.isNotEmpty() || feed.shelves.isNotEmpty() -> _explore.value = UiState.Success(feed)
        // A failed refresh keeps what the tab already shows.
        _explore.value is UiState.Success -> Unit
        else -> _explore.value = UiState.Error(
            (m.exceptionOrNull() ?: s.exceptionOrNull())?.let(::friendly) ?: text(R.string.nothing_to_explore),
        )
    }
}
