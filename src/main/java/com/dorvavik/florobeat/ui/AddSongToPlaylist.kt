/*
 * Adds one song to a user playlist remotely and, only if that succeeds, marks the library stale
 * and updates the open playlist view.
 */
package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.UserPlaylist

internal suspend fun addSongToPlaylist(
    playlist: UserPlaylist,
    song: Song,
    model: MainViewModel,
) {
    YtMusicRepository.addToPlaylist(playlist.playlistId, listOf(song.videoId))
        .onSuccess { setIdByVideoId ->
            model.libraryStale = true
            // The set ID is null when the returned map has no entry for this videoId.
            model.appendToOpenPlaylist(
                playlist.browseId,
                song,
                setIdByVideoId[song.videoId],
            )
        }
}
