package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.DebugLog
import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.HomeFeed
import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.UiState
import kotlinx.coroutines.coroutineScope

/** Reloads the whole home feed for [identity]; the sources merge in [refreshHomeContent]. */
internal suspend fun MainViewModel.refreshHome(identity: String) {
    coroutineScope { refreshHomeContent(this, identity) }
    homeStale = false
    // Nothing cached and nothing loaded: say so rather than keep the spinner.
    if (_home.value is UiState.Loading && identity == listenerKey()) {
        _home.value = UiState.Error(text(R.string.something_went_wrong))
    }
}

/** The interest-based shelves. */
internal suspend fun MainViewModel.loadDynamicShelves(): List<HomeShelf> = fetchDynamicShelves()

internal suspend fun MainViewModel.loadCoreHome(): Result<HomeFeed> =
    fetchCoreHome().onFailure { DebugLog.w("FloroBeat", "home failed", it) }

internal suspend fun MainViewModel.loadSupplementShelves(browseId: String): List<HomeShelf> = fetchSupplementShelves(browseId)

internal suspend fun MainViewModel.loadRecentShelves(): HomeShelf? = fetchRecentShelf()

/** Appends the core feed's page at [token], skipping shelves whose titles home already has. */
internal suspend fun MainViewModel.appendHome(token: String, identity: String) {
    val page = YtMusicRepository.homeMore(token).getOrElse {
        DebugLog.w("FloroBeat", "home more failed", it)
        // Dropping the token stops the list end from retrying in a loop; a refresh brings it back.
        if (homeContinuation == token) homeContinuation = null
        return
    }
    // A refresh or another listener in the meantime owns the feed now.
    if (identity != listenerKey() || homeContinuation != token) return
    homeContinuation = page.continuation
    val shown = (_home.value as? UiState.Success)?.data.orEmpty()
    val added = page.shelves.filter { it.items.isNotEmpty() && homeSeenTitles.add(it.title.lowercase()) }
    if (added.isNotEmpty()) _home.value = UiState.Success(shown + added)
}
