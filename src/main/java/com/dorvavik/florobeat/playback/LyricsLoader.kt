/*
 * Finds lyrics for the playing song and hands them to the service on the main thread. Lyrics
 * embedded in a local file come first; otherwise LyricsRepository is queried with the user's
 * source, order and syllable-sync settings.
 */
package com.dorvavik.florobeat.playback

import com.dorvavik.florobeat.data.lyrics.EmbeddedLyrics
import com.dorvavik.florobeat.data.lyrics.LyricsRepository
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlaybackService.loadLyricsForCurrentTrack(currentSong: Song, trackDurationMs: Long) {
    val local =
        currentSong.localUri?.let { uri ->
            EmbeddedLyrics.forUri(this, uri)
        }
    // The repository is asked only when the song has no localUri or the embedded lookup returned
    // null; a null from both leaves serviceLyrics null.
    val parsed =
        local ?: LyricsRepository.lyrics(
            currentSong.videoId,
            currentSong.title,
            currentSong.artist,
            trackDurationMs,
            currentSong.albumName,
            AppSettings.lyricsSources.value,
            AppSettings.lyricsSourceOrder.value,
            AppSettings.prioritizeSyllableSync.value,
        )?.lines

    withContext(Dispatchers.Main) {
        serviceLyrics = parsed
        // The subtitle is refreshed only while the player is playing.
        if (player?.isPlaying == true) updateLyricSubtitle()
    }
}
