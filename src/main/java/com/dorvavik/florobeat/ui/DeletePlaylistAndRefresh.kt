/*
 * Deletes a playlist remotely and, only on success, removes it from the local playlist list, the
 * shelf and every detail stack entry with its browseId, then marks the library stale.
 */
package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.UserPlaylist

internal suspend fun deletePlaylistAndRefresh(
    playlist: UserPlaylist,
    model: MainViewModel,
) {
    YtMusicRepository.deletePlaylist(playlist.playlistId).onSuccess {
        model._playlists.value = model._playlists.value
            .filterNot { it.playlistId == playlist.playlistId }
        model.editPlaylistShelf { p ->
            p.filterNot { it.browseId == playlist.browseId }
        }
        model._detailStack.value = model._detailStack.value
            .filterNot { it.browseId == playlist.browseId }
        model.libraryStale = true
    }
}
