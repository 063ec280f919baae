package com.dorvavik.florobeat.playback

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.Song

/** Loads a song list from a YouTube Music browse ID. */
internal suspend fun loadBrowseSongs(browseId: String): List<Song>? {
    // Null means either a failed request or a result without songs.
    return YtMusicRepository.browseSongs(browseId).getOrNull()?.songs
}
