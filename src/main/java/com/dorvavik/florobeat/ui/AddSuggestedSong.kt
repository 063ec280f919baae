/*
 * Adds a suggested song to a playlist, and only on success removes it from the suggestions and
 * appends it to the open playlist view.
 */
package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.Song

internal suspend fun addSuggestedSong(
    playlistId: String,
    song: Song,
    model: MainViewModel,
    browseId: String,
) {
    YtMusicRepository.addToPlaylist(playlistId, listOf(song.videoId)).onSuccess { setIdByVideoId ->
        model.libraryStale = true
        // Each stack entry with this browseId drops every suggestion matching the song's videoId,
        // and other entries stay unchanged.
        model._detailStack.value = model._detailStack.value.map {
            if (it.browseId == browseId) it.copy(
                suggested = it.suggested.filter { s -> s.videoId != song.videoId },
            ) else it
        }
        model.appendToOpenPlaylist(browseId, song, setIdByVideoId[song.videoId])
    }
}
