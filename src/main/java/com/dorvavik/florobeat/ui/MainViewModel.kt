package com.dorvavik.florobeat.ui

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.HomeFeedCache
import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.interest.InterestService
import com.dorvavik.florobeat.data.model.BrowseType
import com.dorvavik.florobeat.data.model.DetailPage
import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.LibraryPage
import com.dorvavik.florobeat.data.model.MoodGenre
import com.dorvavik.florobeat.data.model.SearchFilter
import com.dorvavik.florobeat.data.model.SearchResult
import com.dorvavik.florobeat.data.model.UiState
import com.dorvavik.florobeat.data.model.UserPlaylist
import com.dorvavik.florobeat.data.settings.SearchHistory
import com.dorvavik.florobeat.data.stats.ListeningStats
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The app's one view-model: the tabs' feeds and the pages opened from them. Each feature keeps its
 * work in its own `MainViewModel*` extension file; the state they share lives here.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    /** The feeds a pull-to-refresh can reload. */
    enum class Feed { HOME, EXPLORE, LIBRARY }

    /** The explore tab: moods and genres, then the explore page's shelves. */
    data class ExploreFeed(val moods: List<MoodGenre>, val shelves: List<HomeShelf>)

    /** A mood or genre opened from explore, with its shelves. */
    data class MoodGenrePage(val genre: MoodGenre, val shelves: UiState<List<HomeShelf>>)

    // ---- home ----
    internal val _home = MutableStateFlow<UiState<List<HomeShelf>>>(UiState.Loading)
    val home: StateFlow<UiState<List<HomeShelf>>> = _home.asStateFlow()
    /** Next page of the core home feed; null when there is none (or the core load failed). */
    internal var homeContinuation: String? = null
    /** Lowercased titles already on home, so later pages add no shelf twice. */
    internal val homeSeenTitles = HashSet<String>()
    /** Set when something home shows has changed; the page refreshes when it comes back. */
    @Volatile internal var homeStale = false
    private val _loadingMoreHome = MutableStateFlow(false)
    val loadingMoreHome: StateFlow<Boolean> = _loadingMoreHome.asStateFlow()

    internal val _refreshing = MutableStateFlow<Set<Feed>>(emptySet())
    val refreshing: StateFlow<Set<Feed>> = _refreshing.asStateFlow()

    // ---- explore ----
    internal val _explore = MutableStateFlow<UiState<ExploreFeed>>(UiState.Loading)
    val explore: StateFlow<UiState<ExploreFeed>> = _explore.asStateFlow()
    private val _moodGenre = MutableStateFlow<MoodGenrePage?>(null)
    val moodGenre: StateFlow<MoodGenrePage?> = _moodGenre.asStateFlow()

    // ---- library and detail pages ----
    internal val _library = MutableStateFlow<UiState<LibraryPage>>(UiState.Loading)
    val library: StateFlow<UiState<LibraryPage>> = _library.asStateFlow()
    internal val _detailStack = MutableStateFlow<List<DetailPage>>(emptyList())
    val detailStack: StateFlow<List<DetailPage>> = _detailStack.asStateFlow()
    internal val _signedIn = MutableStateFlow(false)
    val signedIn: StateFlow<Boolean> = _signedIn.asStateFlow()
    /** The account's playlists (the add-to-playlist picker lists them after the local ones). */
    internal val _playlists = MutableStateFlow<List<UserPlaylist>>(emptyList())
    val playlists: StateFlow<List<UserPlaylist>> = _playlists.asStateFlow()
    internal val _history = MutableStateFlow<UiState<List<HomeShelf>>>(UiState.Loading)
    val history: StateFlow<UiState<List<HomeShelf>>> = _history.asStateFlow()
    /** Browse ids of the playlists the user may edit (rename, delete, remove songs). */
    internal val _ownedPlaylists = MutableStateFlow<Set<String>>(emptySet())
    val ownedPlaylists: StateFlow<Set<String>> = _ownedPlaylists.asStateFlow()
    /** Set when an edit changed the library; the tab reloads it when it shows again. */
    @Volatile internal var libraryStale = false
    /** Whether the app may read the device's audio; a grant reloads an open local music page. */
    internal val storageGranted = MutableStateFlow(false)

    // ---- search (the helpers are in MainViewModelSearch.kt) ----
    /** One submitted search; only the newest request's response is shown. */
    data class SearchRequest(val query: String, val filter: SearchFilter, val requestId: Long)
    internal val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()
    private val _filter = MutableStateFlow(SearchFilter.ALL)
    val filter: StateFlow<SearchFilter> = _filter.asStateFlow()
    internal val _suggestions = MutableStateFlow<List<String>>(emptyList())
    val suggestions: StateFlow<List<String>> = _suggestions.asStateFlow()
    internal val _typeaheadResults = MutableStateFlow<List<SearchResult>>(emptyList())
    val typeaheadResults: StateFlow<List<SearchResult>> = _typeaheadResults.asStateFlow()
    /** Null while the query is being typed; a submitted search's rows, or its loading or error. */
    internal val _results = MutableStateFlow<UiState<List<SearchResult>>?>(null)
    val results: StateFlow<UiState<List<SearchResult>>?> = _results.asStateFlow()
    private val _loadingMoreResults = MutableStateFlow(false)
    val loadingMoreResults: StateFlow<Boolean> = _loadingMoreResults.asStateFlow()
    /** The shown results' search, whose continuation load-more follows. */
    internal var searchSession: SearchSession? = null
    internal val searchCache = HashMap<SearchKey, YtMusicRepository.SearchPage>()
    internal val newestRequestId = AtomicLong()
    /** Suggestions are wanted for what the field still holds, until a search is submitted. */
    internal val String.isStillWanted: Boolean get() = isNotBlank() && this == _query.value && _results.value == null

    init {
        // The last feed shows at once; the network refresh replaces it when it lands.
        HomeFeedCache.loadCached()?.takeIf { it.isNotEmpty() }?.let { _home.value = UiState.Success(it) }
        // Every recorded listen changes the recently played row and the mixes.
        viewModelScope.launch { ListeningStats.months.drop(1).map { it.size }.collect(HomeStaleCollector(this@MainViewModel)) }
        viewModelScope.launch { storageGranted.drop(1).collect(DetailStackCollector(this@MainViewModel)) }
        // Suggestions, then the typeahead rows under them, once typing pauses; a newer query cancels both.
        viewModelScope.launch { _query.collectLatest { delay(250); handleSuggest(it); handleTypeahead(it) } }
    }

    /** Who the feeds are loaded for; a result loaded for someone else is dropped. */
    fun listenerKey(): String = Innertube.cookie.orEmpty()

    fun text(@StringRes id: Int, vararg args: Any): String = getApplication<Application>().getString(id, *args)

    /** A failure as the user should read it. */
    fun friendly(t: Throwable): String = when (t) {
        is IOException -> text(R.string.no_internet_connection)
        else -> t.message?.takeIf { it.isNotBlank() } ?: text(R.string.something_went_wrong)
    }

    private var homeRequested = false

    /** The first network load (the cached feed stays shown meanwhile), or a retry after an error. */
    fun loadHome() {
        if (homeRequested && _home.value !is UiState.Error) return
        homeRequested = true
        if (_home.value is UiState.Error) _home.value = UiState.Loading
        refresh(Feed.HOME)
    }

    /** Appends the next page of the core home feed. */
    fun loadMoreHome() {
        val token = homeContinuation ?: return
        if (_loadingMoreHome.value) return
        _loadingMoreHome.value = true
        val identity = listenerKey()
        viewModelScope.launch {
            try {
                appendHome(token, identity)
            } finally {
                _loadingMoreHome.value = false
            }
        }
    }

    /** Refreshes home if it went stale while the page was away. */
    fun refreshHomeIfStale() {
        if (!homeStale) return
        homeStale = false
        refresh(Feed.HOME)
    }

    fun loadExplore() {
        if (_explore.value is UiState.Success || Feed.EXPLORE in _refreshing.value) return
        _explore.value = UiState.Loading
        refresh(Feed.EXPLORE)
    }

    fun openMoodGenre(genre: MoodGenre) {
        _moodGenre.value = MoodGenrePage(genre, UiState.Loading)
        viewModelScope.launch {
            val shelves = YtMusicRepository.moodPage(genre).fold(
                { s -> s.filter { it.items.isNotEmpty() }.let { if (it.isEmpty()) UiState.Error(text(R.string.nothing_to_explore)) else UiState.Success(it) } },
                { UiState.Error(friendly(it)) },
            )
            // Only the page still open takes the result.
            if (_moodGenre.value?.genre == genre) _moodGenre.value = MoodGenrePage(genre, shelves)
        }
    }

    fun closeMoodGenre() {
        _moodGenre.value = null
    }

    /** Reloads [feed] for the current listener (pull-to-refresh, retry, a stale page). */
    fun refresh(feed: Feed) {
        if (feed in _refreshing.value) return
        _refreshing.value += feed
        val identity = listenerKey()
        // The fetches report their failures in the feed's state rather than throwing.
        viewModelScope.launch { refreshFeed(feed, identity) }
    }

    /**
     * Opens an album, playlist or artist: the page goes on the detail stack at once with what the
     * caller knew, loading; `openDetailPage` fills it in.
     */
    fun openDetail(browseId: String, type: BrowseType, thumb: String?, title: String, subtitle: String) {
        _signedIn.value = Innertube.cookie != null
        _detailStack.value += DetailPage(browseId, type, title, subtitle, thumb)
        viewModelScope.launch { openDetailPage(browseId, type, thumb, title, subtitle) }
    }

    /**
     * The Library tab: the account's library when signed in (again once an edit made it stale);
     * signed out the tab shows only what the device keeps.
     */
    fun loadLibrary() {
        _signedIn.value = Innertube.cookie != null
        if (!_signedIn.value) {
            _library.value = UiState.Error(text(R.string.library_sign_in_description))
            return
        }
        if (_library.value is UiState.Success && !libraryStale) return
        if (_library.value is UiState.Error) _library.value = UiState.Loading
        refresh(Feed.LIBRARY)
    }

    /** The listening history, one shelf per period; it needs the account. */
    fun loadHistory() {
        if (Innertube.cookie == null) {
            _history.value = UiState.Error(text(R.string.history_sign_in_required))
            return
        }
        viewModelScope.launch {
            _history.value = YtMusicRepository.history().fold(
                { s -> s.filter { it.items.isNotEmpty() }.let { if (it.isEmpty()) UiState.Error(text(R.string.history_empty)) else UiState.Success(it) } },
                { UiState.Error(friendly(it)) },
            )
        }
    }

    /** Back on a detail page: the page under it shows again. */
    fun closeDetail() {
        _detailStack.value = _detailStack.value.dropLast(1)
    }

    fun onQueryChange(query: String) {
        if (query == _query.value) return
        _query.value = query
        // Editing leaves the results, and a response still on its way is dropped.
        _results.value = null
        searchSession = null
        newestRequestId.incrementAndGet()
        if (query.isBlank()) _suggestions.value = emptyList()
    }

    fun searchFor(query: String) {
        onQueryChange(query)
        submitSearch()
    }

    fun submitSearch() {
        val query = _query.value.trim()
        if (query.isEmpty()) return
        SearchHistory.add(query)
        InterestService.notifySearch(query)
        runSearch(query)
    }

    fun onFilterChange(filter: SearchFilter) {
        _filter.value = filter
        // Results on screen are searched again under the new filter.
        if (_results.value != null) runSearch(_query.value.trim())
    }

    private fun runSearch(query: String) {
        _suggestions.value = emptyList()
        _typeaheadResults.value = emptyList()
        searchSession = null
        val request = SearchRequest(query, _filter.value, newestRequestId.incrementAndGet())
        viewModelScope.launch { handleSearchRequest(request) }
    }

    fun removeSearch(query: String) = SearchHistory.remove(query)

    fun clearSearchHistory() = SearchHistory.clear()

    /** Appends the next page of the shown search, if it has one. */
    fun loadMoreSearchResults() {
        val session = searchSession ?: return
        val token = session.continuation ?: return
        if (_loadingMoreResults.value) return
        _loadingMoreResults.value = true
        viewModelScope.launch {
            val page = YtMusicRepository.searchMore(token).getOrNull()
            _loadingMoreResults.value = false
            // A failed page leaves the rows as they are; a newer search owns them now.
            if (page == null || session.requestId != newestRequestId.get()) return@launch
            val rows = searchCache[session.key]?.rows.orEmpty() + page.rows
            searchCache[session.key] = YtMusicRepository.SearchPage(rows, page.continuation)
            searchSession = session.copy(continuation = page.continuation)
            _results.value = UiState.Success(rows)
        }
    }
}
