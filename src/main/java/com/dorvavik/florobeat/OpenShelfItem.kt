package com.dorvavik.florobeat

import androidx.media3.session.MediaController
import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.BrowseType
import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.PlaybackSourceType
import com.dorvavik.florobeat.data.model.SearchFilter
import com.dorvavik.florobeat.data.model.SearchResult
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.ui.MainViewModel

/**
 * A tapped shelf card: a song plays with the shelf's other songs queued after it; an album,
 * playlist or artist opens its page.
 */
internal suspend fun openShelfItem(controller: MediaController?, viewModel: MainViewModel, item: ShelfItem, shelf: HomeShelf) {
    if (item.videoId != null) {
        val songs = shelf.items.filter { it.videoId != null }
        playFrom(controller, songs.map { Song(it.videoId!!, it.title, it.subtitle, it.thumbnailUrl) }, songs.indexOf(item), QueueSource(shelf.title, PlaybackSourceType.HOME))
        return
    }
    val browseId = item.browseId ?: item.playlistId?.let { "VL$it" } ?: return
    // Album ids start "MPRE", channel ids "UC"; the rest are playlists.
    val type = when {
        browseId.startsWith("MPRE") -> BrowseType.ALBUM
        browseId.startsWith("UC") -> BrowseType.ARTIST
        else -> BrowseType.PLAYLIST
    }
    viewModel.openDetail(browseId, type, item.thumbnailUrl, item.title, item.subtitle)
}

/** Plays the songs a search for [query] finds (a mood or mix card's query). */
internal suspend fun playQuery(controller: MediaController?, query: String) {
    val songs = YtMusicRepository.search(query, SearchFilter.SONGS).getOrNull()
        ?.filterIsInstance<SearchResult.Track>()?.map { it.song }.orEmpty()
    if (songs.isNotEmpty()) playFrom(controller, songs, 0, QueueSource(query, PlaybackSourceType.SEARCH))
}
