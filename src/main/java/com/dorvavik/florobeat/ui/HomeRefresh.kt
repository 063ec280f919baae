package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.HomeFeedCache
import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.model.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Builds the Home feed from several independent sources.
internal suspend fun MainViewModel.refreshHomeContent(
    scope: CoroutineScope,
    identity: String,
) {
    // Refresh the visitor data first; a failure here is ignored.
    runCatching { Innertube.ensureVisitorData(true) }

    // All sources load in parallel.
    val dynamicDeferred     = scope.async { loadDynamicShelves() }
    val coreHomeDeferred    = scope.async { loadCoreHome() }
    val supplementsDeferred = YtMusicRepository.HOME_SUPPLEMENT_BROWSE_IDS.map { bid ->
        scope.async { loadSupplementShelves(bid) }
    }
    val recentDeferred      = scope.async { loadRecentShelves() }

    // All four jobs are already running, so awaiting them in this order does not make them run one
    // after another.
    val seedShelves = dynamicDeferred.await()
    val coreResult  = coreHomeDeferred.await()
    // Supplement shelves are flattened in HOME_SUPPLEMENT_BROWSE_IDS order and only shuffled
    // during the merge.
    val supplements = buildList { for (d in supplementsDeferred) addAll(d.await()) }
    // recent shelf, may be null
    val recentShelf = recentDeferred.await()

    // Drop the result if the identity changed in the meantime.
    if (identity != listenerKey()) return

    // Merge the shelves, skipping empty ones and repeated titles.
    val core = coreResult.getOrNull()
    // A failed core load sets the continuation to null.
    homeContinuation = core?.continuation
    // Titles are compared lowercased and the first shelf wins, so recent, dynamic and core shelves
    // take priority over later ones with the same title.
    homeSeenTitles.clear()

    val feedShelves = buildList {
        // recent shelf first
        recentShelf?.takeIf { it.items.isNotEmpty() }?.let {
            // The set is empty here, so the recent title needs no duplicate check.
            homeSeenTitles += it.title.lowercase(); add(it)
        }
        // then the dynamic shelves
        seedShelves.forEach { sh ->
            if (sh.items.isNotEmpty() && homeSeenTitles.add(sh.title.lowercase())) add(sh)
        }
        // then the core home shelves
        core?.shelves.orEmpty().forEach { sh ->
            if (sh.items.isNotEmpty() && homeSeenTitles.add(sh.title.lowercase())) add(sh)
        }
        // then the supplement shelves in random order
        supplements.shuffled().forEach { sh ->
            if (sh.items.isNotEmpty() && homeSeenTitles.add(sh.title.lowercase())) add(sh)
        }
    }

    // An empty merge leaves the previous Home state and cache in place.
    if (feedShelves.isNotEmpty()) {
        _home.value = UiState.Success(feedShelves)
        HomeFeedCache.saveCache(feedShelves)
    }
}
