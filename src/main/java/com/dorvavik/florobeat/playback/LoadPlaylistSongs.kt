package com.dorvavik.florobeat.playback

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.Song

/** Loads songs from a YouTube Music playlist, trying the "VL"-prefixed browse ID first, then the plain ID. */
internal suspend fun loadPlaylistSongs(playlistId: String): List<Song>? {
    // Only a failure or null songs falls through; an empty list returns without retrying.
    YtMusicRepository.browseSongs("VL" + playlistId).getOrNull()?.songs?.let { return it }
    return YtMusicRepository.browseSongs(playlistId).getOrNull()?.songs
}
