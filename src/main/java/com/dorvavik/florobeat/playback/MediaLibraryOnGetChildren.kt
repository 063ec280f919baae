/*
 * Answers a media browser's request for the children of a folder id by picking a data source for
 * that id. Fixed folder ids first read an in-memory snapshot and fall back to a stored cache. When
 * a snapshot exists but is stale, a background refresh of that folder is scheduled while the
 * current data is returned. Ids with the "playlist:" and "browse:" prefixes are fetched remotely
 * with a time limit. Every song list is written into songCache, so a later request for a bare song
 * id can resolve from it. The full list is then paginated and returned with content-style extras.
 */
package com.dorvavik.florobeat.playback

import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaConstants
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.LocalMediaRepository
import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.download.Downloads
import com.google.common.collect.ImmutableList
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keys each song by its videoId, so a song with a repeated videoId overwrites the earlier entry;
 * the final fallback branch below resolves single ids only from this map.
 */
private fun PlaybackService.cacheSongs(songs: List<Song>) {
    songs.forEach { song ->
        songCache[song.videoId] = song
    }
}

/**
 * Always returns a successful item list: empty folders yield a single "msg:" info item rather than
 * an error, and an unknown id not found in songCache yields an empty list.
 */
@OptIn(UnstableApi::class)
suspend fun PlaybackService.onGetChildrenResult(
    mediaId: String,
    session: MediaLibraryService.MediaLibrarySession,
    browser: MediaSession.ControllerInfo,
    params: MediaLibraryService.LibraryParams?,
    page: Int,
    pageSize: Int,
): LibraryResult<ImmutableList<MediaItem>> {
    // Content style hint: root and playlists use category grid items, every other folder list items
    val contentStyleHint = when (mediaId) {
        "root", "playlists" -> MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_CATEGORY_GRID_ITEM
        else -> MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM
    }

    val items = when (mediaId) {
        "root" -> listOf(
            createFolderItem("quick_picks", getString(R.string.auto_quick_picks), recommendedColumns = 5),
            createFolderItem("recents", getString(R.string.auto_recents), recommendedColumns = 5),
            createFolderItem("playlists", getString(R.string.playlists), recommendedColumns = 5, gridStyle = true),
            createFolderItem("liked", getString(R.string.auto_liked), recommendedColumns = 5),
            createFolderItem("more", getString(R.string.more), recommendedColumns = 0),
        )
        "quick_picks" -> {
            val memory = snapshotQuickPicks()
            // The stored cache is queried only when the memory snapshot is empty.
            val dbCached = if (memory.isNotEmpty()) emptyList() else cachedQuickPicksSongs()
            val songs = memory
                .ifEmpty { dbCached.ifEmpty { snapshotHome()?.shelves.orEmpty().flatMap { it.items }.mapNotNull(::toSongOrNull).distinctBy { it.videoId } } }
            // A refresh is scheduled only when data came from memory and is stale; results served
            // from the stored cache or home shelves schedule none here.
            if (memory.isNotEmpty()) {
                if (!isQuickPicksFresh()) session.refreshFolderInBackground(browser, mediaId, params, quickPicksRefresher())
            }
            cacheSongs(songs)
            // For example, if all three sources are empty, the browser shows one item with id
            // "msg:empty_quick_picks".
            if (songs.isEmpty()) listOf(createInfoItem("msg:empty_quick_picks", getString(R.string.auto_empty_quick_picks_title), getString(R.string.auto_empty_quick_picks_subtitle))) else songs.map(::toMediaItem)
        }
        "recents" -> {
            val memory = snapshotRecents()
            // Unlike quick picks, recents has no home-shelf fallback, so an empty cache shows the
            // empty-recents message.
            val songs = if (memory.isNotEmpty()) memory else cachedRecentsSongs()
            if (memory.isNotEmpty()) {
                if (!isRecentsFresh()) session.refreshFolderInBackground(browser, mediaId, params, recentsRefresher())
            }
            cacheSongs(songs)
            if (songs.isEmpty()) listOf(createInfoItem("msg:empty_recents", getString(R.string.auto_empty_recents_title), getString(R.string.auto_empty_recents_subtitle))) else songs.map(::toMediaItem)
        }
        "playlists" -> {
            // With no cookie set, only a login prompt is shown and no snapshot or cache is read.
            if (Innertube.cookie == null) {
                listOf(createLoginPromptItem())
            } else {
                val memory = snapshotPlaylistCards()
                val cached = memory.ifEmpty { cachedPlaylistCards() }
                if (memory.isNotEmpty()) {
                    if (!isPlaylistsFresh()) session.refreshFolderInBackground(browser, mediaId, params, playlistsRefresher())
                }
                // Playlist cards are not added to songCache, since they are folders rather than
                // songs.
                if (cached.isEmpty()) listOf(createInfoItem("msg:empty_playlists", getString(R.string.auto_empty_playlists_title), getString(R.string.auto_empty_playlists_subtitle))) else cached.map(::shelfToGridPlaylistItem)
            }
        }
        "liked" -> {
            if (Innertube.cookie == null) {
                listOf(createLoginPromptItem())
            } else {
                val memory = snapshotLiked()
                val songs = memory.ifEmpty { cachedLikedSongs() }
                if (memory.isNotEmpty()) {
                    if (!isLikedFresh()) session.refreshFolderInBackground(browser, mediaId, params, likedRefresher())
                }
                cacheSongs(songs)
                if (songs.isEmpty()) listOf(createInfoItem("msg:empty_liked", getString(R.string.auto_empty_liked_title), getString(R.string.auto_empty_liked_subtitle))) else songs.map(::toMediaItem)
            }
        }
        "downloads" -> {
            // Downloads and local music are read directly on each request, with no snapshot,
            // freshness check or background refresh.
            val songs = Downloads.getDownloadedSongs(this)
            cacheSongs(songs)
            if (songs.isEmpty()) listOf(createInfoItem("msg:empty_downloads", getString(R.string.auto_empty_offline_title), getString(R.string.auto_empty_offline_subtitle))) else songs.map(::toMediaItem)
        }
        "more" -> listOf(
            createFolderItem("downloads", getString(R.string.downloads), recommendedColumns = 0),
            createFolderItem("local_music", getString(R.string.local_music), recommendedColumns = 0),
        )
        "local_music" -> {
            val songs = LocalMediaRepository.getLocalMusic(this)
            cacheSongs(songs)
            if (songs.isEmpty()) listOf(createInfoItem("msg:empty_local", getString(R.string.auto_empty_offline_title), getString(R.string.auto_empty_offline_subtitle))) else songs.map(::toMediaItem)
        }
        else -> when {
            mediaId.startsWith("playlist:") -> {
                val playlistId = mediaId.removePrefix("playlist:")
                // withTimeoutOrNull gives null after 2500 ms and orEmpty turns that into an empty
                // list; a thrown exception also yields an empty list. Unlike the fixed folders, an
                // empty result here shows no info item.
                val songs = try { withTimeoutOrNull(2500) { playlistSongs(playlistId) }.orEmpty() } catch (e: Exception) { emptyList() }
                cacheSongs(songs)
                songs.map(::toMediaItem)
            }
            mediaId.startsWith("browse:") -> {
                val endpoint = mediaId.removePrefix("browse:")
                val songs = try { withTimeoutOrNull(2500) { browseSongs(endpoint) }.orEmpty() } catch (e: Exception) { emptyList() }
                cacheSongs(songs)
                songs.map(::toMediaItem)
            }
            else -> songCache[mediaId]?.let(::toMediaItem)?.let { listOf(it) }.orEmpty()
        }
    }
    // Pagination runs over the fully built list, so every source is read in full even when only
    // one page is returned.
    return LibraryResult.ofItemList(
        ImmutableList.copyOf(paginate(items, page, pageSize)),
        MediaLibraryService.LibraryParams.Builder().setExtras(buildContentStyleBundle(contentStyleHint, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM)).build()
    )
}
