/*
 * Creates a playlist remotely, optionally with one song. On success it marks the playlist owned
 * and puts it first in the local playlist list and on the shelf, and on failure local state is
 * left unchanged.
 */
package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.PlaylistPrivacy
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.UserPlaylist

internal suspend fun createPlaylistWithSong(
    name: String,
    privacy: PlaylistPrivacy,
    song: Song?,
    model: MainViewModel,
) {
    YtMusicRepository.createPlaylist(
        name,
        privacy,
        videoIds = listOfNotNull(song?.videoId),
    ).onSuccess { playlistId ->
        model.setPlaylistOwned("VL$playlistId", true)
        model.libraryStale = true
        val newPlaylist = UserPlaylist(
            playlistId = playlistId,
            title = name,
            subtitle = if (song != null) "1 song" else "",
            thumbnailUrl = song?.thumbnailUrl,
        )
        // Any entry with the same ID is removed first, so the new playlist appears once, at the
        // front.
        model._playlists.value = listOf(newPlaylist) +
            model._playlists.value.filterNot { it.playlistId == newPlaylist.playlistId }
        model.editPlaylistShelf { p ->
            listOf(
                ShelfItem(
                    newPlaylist.title,
                    newPlaylist.subtitle,
                    newPlaylist.thumbnailUrl,
                    null,
                    newPlaylist.browseId,
                )
            ) + p.filterNot { it.browseId == newPlaylist.browseId }
        }
    }
}
