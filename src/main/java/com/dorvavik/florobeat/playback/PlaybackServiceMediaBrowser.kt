package com.dorvavik.florobeat.playback

import android.content.Context
import android.os.Bundle
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaConstants
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.HomeFeedCache
import com.dorvavik.florobeat.data.LikedSongsStore
import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.BrowseItem
import com.dorvavik.florobeat.data.model.BrowseType
import com.dorvavik.florobeat.data.model.HomeFeed
import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.SearchResult
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.stats.ListeningStats
import com.dorvavik.florobeat.data.stats.ReplayPeriod
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

// The media browser (Android Auto and other controllers): what MediaLibraryCallback delegates to.

/** How long a folder's list counts as fresh; an older one is still shown, and refreshed behind it. */
private const val BROWSE_FRESH_MS = 10 * 60_000L

/** Search queries whose results are kept; more clears them, so a long drive doesn't pile them up. */
private const val SEARCHES_KEPT = 20

/**
 * One folder's list as last loaded. [held] reads what the app already has (no network; it counts
 * as stale), [fetch] asks the service afresh and gives null when it can't.
 */
internal class BrowseCache<T>(private val held: suspend () -> List<T>?, private val fetch: suspend () -> List<T>?) {
    @Volatile var items: List<T> = emptyList()
        private set
    @Volatile private var loadedAt = 0L

    fun isFresh() = System.currentTimeMillis() - loadedAt < BROWSE_FRESH_MS

    suspend fun cached(): List<T> {
        if (items.isEmpty()) items = held().orEmpty()
        if (items.isEmpty()) refresh()
        return items
    }

    /** A failed or empty fetch keeps what is held, so a folder on screen never empties. */
    suspend fun refresh() {
        fetch()?.takeIf { it.isNotEmpty() }?.let { items = it; loadedAt = System.currentTimeMillis() }
    }
}

/** The browser's state, one per service: songs it has listed (so their ids play), searches, folders. */
internal class BrowseState(context: Context) {
    init {
        // The service may run without the app's activity, which inits these otherwise.
        HomeFeedCache.init(context)
        LikedSongsStore.init(context)
    }

    val songs = ConcurrentHashMap<String, Song>()
    val searchSongs = ConcurrentHashMap<String, List<Song>>()
    val searchItems = ConcurrentHashMap<String, List<BrowseItem>>()
    val home = BrowseCache<HomeShelf>({ HomeFeedCache.loadCached() }) { YtMusicRepository.home().getOrNull()?.shelves }
    // Recents: the songs counted on this device, then the account's history once signed in.
    val recents = BrowseCache({ ListeningStats.summary(ReplayPeriod.ALL_TIME).songs.map { it.song } }) {
        YtMusicRepository.homeRecentlyPlayed().getOrNull()?.items?.mapNotNull(::toSongOrNull)
    }
    val liked = BrowseCache({ LikedSongsStore.getSongs() }) { loadBrowseSongs("VLLM") }
    // The library page's first shelf is its playlists.
    val playlists = BrowseCache<ShelfItem>({ null }) { YtMusicRepository.library().getOrNull()?.shelves?.firstOrNull()?.items }
}

internal val PlaybackService.songCache get() = browseState.songs
internal val PlaybackService.searchResults get() = browseState.searchSongs
internal val PlaybackService.searchBrowseResults get() = browseState.searchItems

/** Runs [block] in the service's scope, for a callback that answers with a future. */
internal fun <T> PlaybackService.future(block: suspend () -> T): ListenableFuture<T> {
    val result = SettableFuture.create<T>()
    scope.launch {
        try { result.set(block()) } catch (e: Throwable) { result.setException(e) }
    }
    return result
}

// ---- folders and their caches ----

private fun quickPicksOf(shelves: List<HomeShelf>): List<Song> =
    shelves.firstOrNull { it.title.equals("Quick picks", ignoreCase = true) }?.items.orEmpty().mapNotNull(::toSongOrNull)

internal fun PlaybackService.snapshotHome(): HomeFeed? = browseState.home.items.takeIf { it.isNotEmpty() }?.let { HomeFeed(it) }
internal suspend fun PlaybackService.cachedHomeFeed(): HomeFeed? = browseState.home.cached().takeIf { it.isNotEmpty() }?.let { HomeFeed(it) }

internal fun PlaybackService.snapshotQuickPicks() = quickPicksOf(browseState.home.items)
internal suspend fun PlaybackService.cachedQuickPicksSongs() = quickPicksOf(browseState.home.cached())
internal fun PlaybackService.isQuickPicksFresh() = browseState.home.isFresh()
internal fun PlaybackService.quickPicksRefresher(): suspend () -> Int = { browseState.home.refresh(); countQuickPicksSongs() }

internal fun PlaybackService.snapshotRecents() = browseState.recents.items
internal suspend fun PlaybackService.cachedRecentsSongs() = browseState.recents.cached()
internal fun PlaybackService.isRecentsFresh() = browseState.recents.isFresh()
internal fun PlaybackService.recentsRefresher(): suspend () -> Int = { browseState.recents.refresh(); countRecentSongs() }

internal fun PlaybackService.snapshotLiked() = browseState.liked.items
internal suspend fun PlaybackService.cachedLikedSongs() = browseState.liked.cached()
internal fun PlaybackService.isLikedFresh() = browseState.liked.isFresh()
internal fun PlaybackService.likedRefresher(): suspend () -> Int = { browseState.liked.refresh(); countLikedSongs() }

internal fun PlaybackService.snapshotPlaylistCards() = browseState.playlists.items
internal suspend fun PlaybackService.cachedPlaylistCards() = browseState.playlists.cached()
internal fun PlaybackService.isPlaylistsFresh() = browseState.playlists.isFresh()
internal fun PlaybackService.playlistsRefresher(): suspend () -> Int = { browseState.playlists.refresh(); countPlaylists() }

internal suspend fun playlistSongs(playlistId: String) = loadPlaylistSongs(playlistId)
internal suspend fun browseSongs(browseId: String) = loadBrowseSongs(browseId)

// ---- items ----

/** Content-style extras: how a car shows browsable and playable children (MediaConstants values). */
internal fun buildContentStyleBundle(browsable: Int, playable: Int) = Bundle().apply {
    putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_BROWSABLE, browsable)
    putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_PLAYABLE, playable)
}

/**
 * A folder. [recommendedColumns] above zero shows it as a tile of a grid, else as a list row;
 * [gridStyle] lays out its own children as a grid. Only the playlists folder asks for a subtitle:
 * how many it holds.
 */
internal fun PlaybackService.createFolderItem(
    id: String,
    title: String,
    folderType: Int = MediaMetadata.FOLDER_TYPE_MIXED,
    hasSubtitle: Boolean = false,
    recommendedColumns: Int = 0,
    gridStyle: Boolean = false,
): MediaItem {
    val extras = Bundle()
    extras.putInt(
        MediaConstants.EXTRAS_KEY_CONTENT_STYLE_SINGLE_ITEM,
        if (recommendedColumns > 0) MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM else MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM,
    )
    if (gridStyle) extras.putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_BROWSABLE, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM)
    return browsableItem(id, title, if (hasSubtitle) snapshotPlaylistCards().size.toString() else null, null, folderType, extras)
}

/** An album or playlist to open. */
internal fun createGridPlaylistItem(
    id: String,
    title: String,
    folderType: Int = MediaMetadata.FOLDER_TYPE_PLAYLISTS,
    subtitle: String? = null,
    artworkUrl: String? = null,
) = browsableItem(id, title, subtitle, artworkUrl, folderType, null)

private fun browsableItem(id: String, title: String, subtitle: String?, artworkUrl: String?, folderType: Int, extras: Bundle?) =
    MediaItem.Builder()
        .setMediaId(id)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setArtworkUri(artworkUrl?.toUri())
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .setFolderType(folderType)
                .setExtras(extras)
                .build(),
        )
        .build()

/** A line of text in a folder (empty, sign in, unavailable): neither opens nor plays. */
internal fun createInfoItem(id: String, title: String, subtitle: String) = MediaItem.Builder()
    .setMediaId(id)
    .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setSubtitle(subtitle).setIsBrowsable(false).setIsPlayable(false).build())
    .build()

internal fun PlaybackService.createLoginPromptItem() =
    createInfoItem("msg:login_required", getString(R.string.auto_login_title), getString(R.string.auto_login_subtitle))

/** Account and library playlists open by their playlist id; other cards by their page. */
internal fun shelfToGridPlaylistItem(item: ShelfItem) = createGridPlaylistItem(
    id = item.playlistId?.let { "playlist:$it" } ?: "browse:${item.browseId}",
    title = item.title,
    subtitle = item.subtitle,
    artworkUrl = item.thumbnailUrl,
)

internal fun browseItemToGridItem(item: BrowseItem) = createGridPlaylistItem(
    id = "browse:${item.browseId}",
    title = item.title,
    folderType = when (item.type) {
        BrowseType.ALBUM -> MediaMetadata.FOLDER_TYPE_ALBUMS
        BrowseType.ARTIST -> MediaMetadata.FOLDER_TYPE_ARTISTS
        BrowseType.PLAYLIST -> MediaMetadata.FOLDER_TYPE_PLAYLISTS
    },
    subtitle = item.subtitle,
    artworkUrl = item.thumbnailUrl,
)

/** A shelf card is a song when it has a video id; its subtitle is the artist line. */
internal fun toSongOrNull(item: ShelfItem): Song? = item.videoId?.let { Song(it, item.title, item.subtitle, item.thumbnailUrl) }

internal fun ShelfItem.toMediaItemOrNull() = toSongOrNull(this)?.toMediaItem()

internal fun toMediaItem(song: Song) = song.toMediaItem()

internal fun <T> paginate(items: List<T>, page: Int, pageSize: Int): List<T> {
    if (page < 0 || pageSize <= 0) return emptyList()
    return items.drop((page.toLong() * pageSize).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()).take(pageSize)
}

/** A controller's item as a song: one that came with only its id is a song the browser listed. */
internal fun PlaybackService.songOf(item: MediaItem): Song =
    songCache[item.mediaId]?.takeIf { item.mediaMetadata.title == null } ?: item.toSong()

// ---- callbacks ----

internal fun PlaybackService.libraryRoot(): ListenableFuture<LibraryResult<MediaItem>> {
    // The home feed loads behind the root, so the first folder opens from memory.
    scope.launch { loadLibraryRoot() }
    val extras = buildContentStyleBundle(MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_CATEGORY_GRID_ITEM, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM)
    return future { LibraryResult.ofItem(onGetItem("root").value!!, MediaLibraryService.LibraryParams.Builder().setExtras(extras).build()) }
}

/** Songs (top result first) and pages to open, for one query; a failed search gives none. */
internal suspend fun searchAll(query: String): Pair<List<Song>, List<BrowseItem>> {
    val rows = searchAllResults(query.trim()).orEmpty()
    val songs = rows.mapNotNull {
        when (it) {
            is SearchResult.TopTrack -> it.song
            is SearchResult.Track -> it.song
            is SearchResult.Browse -> null
        }
    }
    return songs.distinctBy { it.videoId } to rows.mapNotNull { (it as? SearchResult.Browse)?.item }
}

internal fun PlaybackService.storeSearchResults(query: String, songs: List<Song>, items: List<BrowseItem>) {
    if (searchResults.size >= SEARCHES_KEPT) {
        searchResults.clear()
        searchBrowseResults.clear()
    }
    searchResults[query] = songs
    searchBrowseResults[query] = items
}

/** Searches behind the call and tells the browser how many results there are. */
internal fun PlaybackService.search(
    session: MediaLibraryService.MediaLibrarySession,
    browser: MediaSession.ControllerInfo,
    query: String,
    params: MediaLibraryService.LibraryParams?,
): ListenableFuture<LibraryResult<Void>> {
    scope.launch {
        val (songs, items) = searchAll(query)
        storeSearchResults(query, songs, items)
        session.notifySearchResultChanged(browser, query, songs.size + items.size, params)
    }
    return Futures.immediateFuture(LibraryResult.ofVoid())
}

/** Resumes the queue saved last, else the home feed's songs. */
internal suspend fun PlaybackService.playbackResumption(): MediaSession.MediaItemsWithStartPosition {
    LastPlayed.load()?.takeIf { it.songs.isNotEmpty() }?.let { saved ->
        val items = saved.songs.map { it.toSong().toMediaItem() }
        return MediaSession.MediaItemsWithStartPosition(items, saved.index.coerceIn(items.indices), saved.positionMs)
    }
    val songs = fallbackSongs()?.takeIf { it.isNotEmpty() } ?: throw IllegalStateException("nothing to resume")
    return MediaSession.MediaItemsWithStartPosition(songs, 0, 0)
}
