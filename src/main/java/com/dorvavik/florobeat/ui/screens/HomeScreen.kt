/*
 * Shows the Home tab from the view model's home, refreshing and loading-more flows. It loads once
 * per view model and asks the view model to refresh stale data each time the page resumes. It also
 * feeds the last visible index and the item count to a collector that can request more shelves.
 * The list leads with a recently played row when the first shelf carries that title, then the mood
 * and made-for-you sections, then every other shelf as its own horizontal row, and ends with a
 * spinner while more load. Pull to refresh asks for a HOME refresh.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorvavik.florobeat.LifecycleObserverDisposable
import com.dorvavik.florobeat.LoadHomeAction
import com.dorvavik.florobeat.LoadMoreHomeAction
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.UiState
import com.dorvavik.florobeat.ui.MainViewModel
import com.dorvavik.florobeat.ui.components.FloroSectionHeader
import com.dorvavik.florobeat.ui.components.LocalSongActions
import com.dorvavik.florobeat.ui.components.MadeForYouSection
import com.dorvavik.florobeat.ui.components.MessageState
import com.dorvavik.florobeat.ui.components.MoodExploreSection
import com.dorvavik.florobeat.ui.components.PAGE_GUTTER

/** The title `YtMusicRepository.homeRecentlyPlayed` gives its shelf; it leads the feed when present. */
private const val RECENT_TITLE = "Recently played"

/** Room below the list for the floating tab bar and mini player. */
internal val BAR_CLEARANCE = 160.dp

/**
 * The Home tab: recently played, the moods, then the merged shelves, loading more near the end and
 * refreshing when the page comes back after home went stale.
 */
@Composable
fun HomeScreen(
    viewModel: MainViewModel,
    currentlyPlayingId: String?,
    onItemClick: (ShelfItem, HomeShelf) -> Unit,
    onMoodClick: (String) -> Unit,
    onSeeAllMoods: () -> Unit,
    onVibeClick: (String) -> Unit,
) {
    val state by viewModel.home.collectAsStateWithLifecycle()
    // Holds the set of feeds being refreshed.
    val refreshing by viewModel.refreshing.collectAsStateWithLifecycle()
    val loadingMore by viewModel.loadingMoreHome.collectAsStateWithLifecycle()
    // Remembered per view model; it loads on entry and also backs the retry button.
    val loadHome = remember(viewModel) { LoadHomeAction(viewModel) }
    LaunchedEffect(viewModel) { loadHome() }

    // Adding the observer replays ON_RESUME when the page is already resumed, so coming back to
    // the tab checks too.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner and the view model, so a change of either swaps the observer for a new
    // one.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshHomeIfStale()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect ends with this result, built from the same owner and observer.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Shared by the list and by the load-more check below.
    val listState = rememberLazyListState()
    // rememberUpdatedState lets the running collector call the current action without restarting.
    val loadMore = rememberUpdatedState<() -> Unit>(remember(viewModel) { LoadMoreHomeAction(viewModel) })
    // Restarted whenever loadingMore flips, so the collector is built with the current flag and
    // reads the list's position afresh.
    LaunchedEffect(listState, loadingMore) {
        // Emits the last visible index and the total count, e.g. (14, 17), whenever either
        // changes; an empty layout gives index 0.
        snapshotFlow { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) to listState.layoutInfo.totalItemsCount }
            .collect(LoadMoreCollector<HomeShelf>(loadingMore, loadMore))
    }

    // The indicator shows only over loaded content; the first load has its own spinner.
    PullToRefreshBox(
        isRefreshing = MainViewModel.Feed.HOME in refreshing && state is UiState.Success,
        onRefresh = { viewModel.refresh(MainViewModel.Feed.HOME) },
        modifier = Modifier.fillMaxSize(),
    ) {
        when (val s = state) {
            UiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            is UiState.Error -> MessageState(s.message, actionText = stringResource(R.string.retry), onAction = loadHome)
            is UiState.Success -> LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().statusBarsPadding(),
                contentPadding = PaddingValues(bottom = BAR_CLEARANCE),
            ) {
                item(key = "title") { PageTitle(stringResource(R.string.home)) }
                // Only the first shelf is checked, and only by its exact title.
                val recent = s.data.firstOrNull()?.takeIf { it.title == RECENT_TITLE }
                if (recent != null) recentRow(recent, currentlyPlayingId, onItemClick)
                item(key = "moods") { MoodExploreSection(onMoodClick = onMoodClick, onSeeAllClick = onSeeAllMoods) }
                // Its pills play searches for the listener's top artists; without a featured mix the hero does too.
                item(key = "madeForYou") { MadeForYouSection(null, {}, onVibeClick, onSeeAllMoods) }
                // The recent shelf is dropped here so it is not shown twice.
                val shelves = if (recent != null) s.data.drop(1) else s.data
                shelves.forEach { shelf -> shelfRow(shelf, onItemClick) }
                // A trailing spinner while more shelves load.
                if (loadingMore) {
                    item(key = "more") {
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    }
                }
            }
        }
    }
}

private fun LazyListScope.recentRow(shelf: HomeShelf, currentlyPlayingId: String?, onItemClick: (ShelfItem, HomeShelf) -> Unit) {
    // One lazy item under a fixed key holds the whole row.
    item(key = "recent") {
        // Clicks report the item with its shelf; the String argument is ignored.
        val onRecentClick = remember(shelf, onItemClick) { { item: ShelfItem, _: String -> onItemClick(item, shelf) } }
        FloroSectionHeader(stringResource(R.string.recently_played))
        val openSongActions = LocalSongActions.current
        LazyRow(contentPadding = PaddingValues(horizontal = PAGE_GUTTER), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // A long press opens song actions only for items with a videoId; others do nothing.
            val content = RecentlyPlayedItemContent(shelf.items, currentlyPlayingId, onRecentClick, shelf) { item ->
                item.videoId?.let { openSongActions(Song(it, item.title, item.subtitle, item.thumbnailUrl)) }
            }
            // Items are keyed by videoId, or by title when there is none.
            items(
                shelf.items.size,
                key = RecentlyPlayedKeyLookup({ (it as ShelfItem).videoId ?: it.title }, shelf.items),
                contentType = RecentlyPlayedContentTypeLookup(RecentlyPlayedNullContentType, shelf.items),
            ) { content(this, it) }
        }
    }
}

private fun LazyListScope.shelfRow(shelf: HomeShelf, onItemClick: (ShelfItem, HomeShelf) -> Unit) {
    // Keyed by the lowercased title rather than by position, so a row keeps its state when loading
    // more adds shelves.
    item(key = "shelf:" + shelf.title.lowercase()) {
        FloroSectionHeader(shelf.title)
        // A long press on a song opens its actions sheet.
        val openSongActions = LocalSongActions.current
        LazyRow(contentPadding = PaddingValues(horizontal = PAGE_GUTTER), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Items without a videoId open no actions sheet.
            val content = HomeScreenItemContent(shelf.items, onItemClick, shelf) { item ->
                item.videoId?.let { openSongActions(Song(it, item.title, item.subtitle, item.thumbnailUrl)) }
            }
            // A shelf may list one song twice; the index keeps such keys apart.
            val keys = shelf.items.mapIndexed { i, item -> "$i:" + (item.videoId ?: item.browseId ?: item.title) }
            items(
                shelf.items.size,
                key = HomeScreenItemKey({ it!! }, keys),
                contentType = HomeScreenItemContentType(ShelfNullContentType, shelf.items),
            ) { content(this, it) }
        }
    }
}
