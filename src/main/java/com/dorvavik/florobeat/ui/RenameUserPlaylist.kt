package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.UserPlaylist

/** Renames a user playlist and updates the open detail/library display. */
internal suspend fun MainViewModel.renameUserPlaylist(playlist: UserPlaylist, name: String) {
    val result = YtMusicRepository.renamePlaylist(playlist.playlistId, name)
    if (result.isSuccess) {
        // The local title and library flag change only after the server accepts the rename.
        setPlaylistTitle(playlist, name)
        libraryStale = true
    }
}
