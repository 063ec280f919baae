package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.UiState

/** Removes a song from a user playlist and updates the open detail page. */
internal suspend fun MainViewModel.removeSongFromPlaylist(
    playlistId: String, setVideoId: String, song: Song, browseId: String,
) {
    val result = YtMusicRepository.removeFromPlaylist(playlistId, listOf(setVideoId to song.videoId))
    if (result.isSuccess) {
        libraryStale = true
        // Drop the song from the open page's list so it updates instantly.
        _detailStack.value = _detailStack.value.map { page ->
            val songs = (page.songs as? UiState.Success)?.data ?: return@map page
            // Only the page for this browseId changes, and only once its songs have loaded.
            // Matching on setVideoId leaves other copies of the same song.
            if (page.browseId != browseId) page
            else page.copy(songs = UiState.Success(songs.filterNot { it.setVideoId == setVideoId }))
        }
    }
}
