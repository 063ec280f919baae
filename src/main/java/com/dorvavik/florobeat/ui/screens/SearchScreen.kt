/*
 * Drives the Search tab from the view model's flows. SearchScreen reads the query and results and
 * picks one body: results whenever any exist, otherwise recent searches for a blank query,
 * otherwise suggestions. User input goes back through small action objects, each remembered per
 * view model, so the same instance survives recomposition. Results lays out filter chips over a
 * list grouped into sections and watches scrolling to request more. Chip labels and section titles
 * share one string list, whose order must follow SearchFilter's entries and the result kinds.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.NorthWest
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorvavik.florobeat.ClearSearchHistoryAction
import com.dorvavik.florobeat.FilterChangeAction
import com.dorvavik.florobeat.LoadMoreSearchResultsAction
import com.dorvavik.florobeat.QueryChangeAction
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.RemoveSearchAction
import com.dorvavik.florobeat.SearchForAction
import com.dorvavik.florobeat.SubmitSearchAction
import com.dorvavik.florobeat.data.model.BrowseItem
import com.dorvavik.florobeat.data.model.SearchFilter
import com.dorvavik.florobeat.data.model.SearchResult
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.UiState
import com.dorvavik.florobeat.data.settings.SearchHistory
import com.dorvavik.florobeat.ui.MainViewModel
import com.dorvavik.florobeat.ui.components.FloroSectionHeader
import com.dorvavik.florobeat.ui.components.MessageState
import com.dorvavik.florobeat.ui.components.PAGE_GUTTER
import com.dorvavik.florobeat.ui.components.SongRow

/**
 * The Search tab: the query field, then recent searches while it is empty, suggestions and
 * typeahead rows while typing, and the submitted search's results under the filter chips.
 */
@Composable
fun SearchScreen(
    viewModel: MainViewModel,
    onSongClick: (List<Song>, Int) -> Unit,
    onSongLongPress: (Song) -> Unit,
    onSongSwipe: (Song) -> Unit,
    onBrowseClick: (BrowseItem) -> Unit,
) {
    // Both reads are lifecycle-aware, so collection pauses while the screen is below STARTED; each
    // new value recomposes this function.
    val query by viewModel.query.collectAsStateWithLifecycle()
    val results by viewModel.results.collectAsStateWithLifecycle()
    // Remembered per view model, so the text field and the clear button get the same callback
    // instance on every recomposition.
    val onQueryChange = remember(viewModel) { QueryChangeAction(viewModel) }
    // Besides the keyboard's search key, this is also the retry action that Results receives for a
    // failed search.
    val submit = remember(viewModel) { SubmitSearchAction(viewModel) }
    // The field keeps its own cursor; text set from elsewhere (a filled suggestion) puts it at the end.
    var field by remember { mutableStateOf(TextFieldValue(query, TextRange(query.length))) }
    // The field is resynced only when the texts differ. While typing, the field is set before the
    // query, so the user's cursor and selection survive. When the query changes elsewhere from
    // 'lo' to 'lofi', the field becomes 'lofi' with the cursor at 4.
    if (field.text != query) field = TextFieldValue(query, TextRange(query.length))
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // The change callback keeps the full value, cursor included, in local state and sends only
        // the text to the view model.
        TextField(
            field,
            { field = it; onQueryChange(it.text) },
            Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
            placeholder = { Text(stringResource(R.string.search_hint)) },
            leadingIcon = { Icon(Icons.Rounded.Search, null) },
            trailingIcon = {
                if (query.isNotEmpty()) IconButton({ onQueryChange("") }) { Icon(Icons.Rounded.Close, stringResource(R.string.clear_search)) }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { submit() }),
            singleLine = true,
            shape = RoundedCornerShape(24.dp),
            colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent),
        )
        // Copied into a local val because a delegated property cannot be smart-cast to non-null
        // for the call below.
        val shown = results
        when {
            // Non-null results, Loading and Error included, win over the query-based choices
            // below; null results mean no search body is shown.
            shown != null -> Results(viewModel, shown, onSongClick, onSongLongPress, onSongSwipe, onBrowseClick, submit)
            query.isBlank() -> RecentSearches(viewModel)
            else -> Suggestions(viewModel, onSongClick, onSongLongPress, onBrowseClick)
        }
    }
}

/** A page (album, artist, playlist) in a list, drawn like a song row. */
@Composable
internal fun BrowseRow(item: BrowseItem, onClick: () -> Unit, onLongClick: (() -> Unit)?) =
    SongRow(Song(item.browseId, item.title, item.subtitle, item.thumbnailUrl), onClick, onLongClick)

/**
 * Draws filter chips above the submitted search's state. On success it builds sections once per
 * result list and asks for more results as the list scrolls.
 */
@Composable
private fun Results(
    viewModel: MainViewModel,
    state: UiState<List<SearchResult>>,
    onSongClick: (List<Song>, Int) -> Unit,
    onSongLongPress: (Song) -> Unit,
    onSongSwipe: (Song) -> Unit,
    onBrowseClick: (BrowseItem) -> Unit,
    retry: () -> Unit,
) {
    val filter by viewModel.filter.collectAsStateWithLifecycle()
    val loadingMore by viewModel.loadingMoreResults.collectAsStateWithLifecycle()
    val onFilterChange = remember(viewModel) { FilterChangeAction(viewModel) }
    // In SearchFilter's order; the first title (the top result's) is none.
    val titles = listOf(R.string.all, R.string.songs, R.string.albums, R.string.artists, R.string.playlists).map { stringResource(it) }
    LazyRow(contentPadding = PaddingValues(horizontal = PAGE_GUTTER), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip is labelled titles[f.ordinal], so SearchFilter must keep this order and have
        // at most five entries, or the lookup throws.
        items(SearchFilter.entries) { f -> FilterChip(f == filter, { onFilterChange(f) }, { Text(titles[f.ordinal]) }) }
    }
    when (state) {
        // Loading fills the remaining space with a centred spinner. Errors offer retry, which runs
        // the same submit action as the keyboard's search key.
        UiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        is UiState.Error -> MessageState(state.message, actionText = stringResource(R.string.retry), onAction = retry)
        is UiState.Success -> if (state.data.isEmpty()) MessageState(stringResource(R.string.no_results)) else {
            // The list state lives only in the non-empty success branch, so a new Loading state
            // drops the scroll position.
            val listState = rememberLazyListState()
            val loadMore = remember(viewModel) { LoadMoreSearchResultsAction(viewModel) }
            // Keyed on loadingMore, so the collector restarts with the current flag. The flow
            // emits the pair (last visible index, total count), such as (18, 20), each time either
            // value changes, with 0 as the index when nothing is visible.
            LaunchedEffect(listState, loadingMore) {
                snapshotFlow { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) to listState.layoutInfo.totalItemsCount }
                    .collect(SearchLoadMoreCollector(loadingMore, loadMore))
            }
            // The titles passed here are none, then the songs, albums, artists and playlists
            // strings. sectionsOf indexes them by kind: 0 is the top song, 1 is songs, and browse
            // results use 2 plus their type's ordinal. A browse type of ordinal 0 therefore lands
            // under the albums string, and any ordinal above 2 would fall out of range.
            val sections = remember(state.data) { sectionsOf(state.data, listOf(null) + titles.drop(1)) }
            // Only plain song rows, not the top song, form the play queue used by taps in the
            // sections.
            val tracks = remember(state.data) { state.data.mapNotNull { (it as? SearchResult.Track)?.song } }
            LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(bottom = BAR_CLEARANCE)) {
                for (section in sections) {
                    val title = section.title
                    // The untitled top section uses the fixed key 'top'. Each titled section keys
                    // its header by title and its rows by '<title>:<index>', so keys stay unique
                    // as long as titles differ.
                    if (title == null) item(key = "top") {
                        // The top song plays first, the song rows after it.
                        val top = section.rows.first() as SearchResult.TopTrack
                        // Given a song s, the queue is s followed by the song rows without it,
                        // matched by videoId. For example, s1 with rows [s2, s1, s3] plays [s1,
                        // s2, s3] from index 0.
                        val play = SearchScreenSongClick({ s -> onSongClick(listOf(s) + tracks.filterNot { it.videoId == s.videoId }, 0) }, top)
                        SongRow(top.song, play, { onSongLongPress(top.song) }, { onSongSwipe(top.song) })
                    } else {
                        item(key = title) { FloroSectionHeader(title) }
                        // Rows are keyed by section title and position rather than by result
                        // identity, so when a section's results change, rows are matched by place.
                        items(
                            section.rows.size,
                            key = SearchResultItemKey({ i, _ -> "$title:$i" }, section.rows),
                            contentType = SearchResultItemContentType(section.rows),
                        ) { SearchResultItem(section.rows, onSongClick, tracks, onSongLongPress, onSongSwipe, onBrowseClick, null, section).invoke(this, it) }
                    }
                }
                // Appended while the view model reports a page load in progress, under its own
                // 'more' key.
                if (loadingMore) item(key = "more") {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                }
            }
        }
    }
}

/** Rows by kind in a fixed order: the top song (no heading), songs, albums, artists, playlists. */
private fun sectionsOf(rows: List<SearchResult>, titles: List<String?>): List<SearchSection> =
    rows.groupBy { r ->
        when (r) {
            is SearchResult.TopTrack -> 0
            is SearchResult.Track -> 1
            is SearchResult.Browse -> 2 + r.item.type.ordinal
        }
    }.toSortedMap().map { (kind, group) -> SearchSection(titles[kind], group) }

/**
 * Lists saved search terms under a header whose action calls the clear-history action. Each row
 * passes its term to the search-for action on tap and to the remove action from its trailing
 * button.
 */
@Composable
private fun RecentSearches(viewModel: MainViewModel) {
    val recent by SearchHistory.recent.collectAsStateWithLifecycle()
    // Terms come from the shared SearchHistory flow rather than the view model; an empty history
    // shows a single message instead of the list.
    if (recent.isEmpty()) return MessageState(stringResource(R.string.search_empty))
    val searchFor = remember(viewModel) { SearchForAction(viewModel) }
    val remove = remember(viewModel) { RemoveSearchAction(viewModel) }
    val clearAll = remember(viewModel) { ClearSearchHistoryAction(viewModel) }
    val removeLabel = stringResource(R.string.recent_search_remove)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = BAR_CLEARANCE)) {
        item { FloroSectionHeader(stringResource(R.string.recent_searches), actionText = stringResource(R.string.clear), onAction = clearAll) }
        // Rows have no key, so they are tracked by position; the content-type object gives every
        // row the same null type.
        items(recent, contentType = RecentSearchesItemContentType) { term ->
            TermRow(Icons.Rounded.History, term, RecentSearchTermClick(searchFor, term), Icons.Rounded.Close, removeLabel, RecentSearchRemove(remove, term))
        }
    }
}

/**
 * While typing, suggested terms come first, then typeahead results in the same list. A tapped song
 * plays within the typeahead's songs only.
 */
@Composable
private fun Suggestions(
    viewModel: MainViewModel,
    onSongClick: (List<Song>, Int) -> Unit,
    onSongLongPress: (Song) -> Unit,
    onBrowseClick: (BrowseItem) -> Unit,
) {
    val suggestions by viewModel.suggestions.collectAsStateWithLifecycle()
    val typeahead by viewModel.typeaheadResults.collectAsStateWithLifecycle()
    val searchFor = remember(viewModel) { SearchForAction(viewModel) }
    val fill = remember(viewModel) { QueryChangeAction(viewModel) }
    val fillLabel = stringResource(R.string.recent_search_edit)
    // Rebuilt on every recomposition, keeping only Track results. For example, typeahead [album,
    // song a, song b] gives [a, b], and tapping b plays from index 1. indexOf picks the first
    // equal song if one appears twice.
    val songs = typeahead.mapNotNull { (it as? SearchResult.Track)?.song }
    val playSong: (Song) -> Unit = { onSongClick(songs, songs.indexOf(it)) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = BAR_CLEARANCE)) {
        // A suggestion row searches on tap. Its trailing button passes the term to the same action
        // the text field calls on each edit.
        items(suggestions) { term -> TermRow(Icons.Rounded.Search, term, SuggestionClick(searchFor, term), Icons.Rounded.NorthWest, fillLabel, SuggestionFill(fill, term)) }
        // A TopTrack in the typeahead draws nothing. Browse rows open their page on tap and get no
        // long-press action.
        items(typeahead, contentType = TypeaheadItemContentType) { r ->
            when (r) {
                is SearchResult.Track -> SongRow(r.song, TypeaheadSongClick(playSong, r), { onSongLongPress(r.song) })
                is SearchResult.Browse -> BrowseRow(r.item, { onBrowseClick(r.item) }, null)
                is SearchResult.TopTrack -> Unit
            }
        }
    }
}

/** A search term: tapping it searches; the trailing button acts on the term (remove, fill in). */
@Composable
private fun TermRow(icon: ImageVector, term: String, onClick: () -> Unit, actionIcon: ImageVector, actionLabel: String, onAction: () -> Unit) {
    // The whole row is the search target. Only start padding is added, because the trailing icon
    // button bounds the end.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = PAGE_GUTTER), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        // Weight 1 makes the term take the leftover width on one line with an ellipsis, keeping
        // the trailing button in view.
        Text(term, Modifier.weight(1f).padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.onBackground, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The button's click is handled apart from the row's, so tapping it acts on the term
        // without starting a search.
        IconButton(onAction) { Icon(actionIcon, actionLabel, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}
