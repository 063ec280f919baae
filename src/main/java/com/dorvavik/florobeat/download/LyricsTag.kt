package com.dorvavik.florobeat.download

import com.dorvavik.florobeat.data.lyrics.LyricsRepository
import com.dorvavik.florobeat.data.lyrics.isSynced
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.data.sources.TrackMatcher

/** The lyrics a download embeds, asked of the lyrics providers as the player asks them. */
object LyricsTag {
    /** LRC text (word stamps where the lyrics have them), the form EmbeddedLyrics reads back. */
    data class Embeddable(val lrc: String)

    suspend fun forTrack(track: Song): Embeddable? {
        val lines = LyricsRepository.lyrics(
            track.videoId,
            track.title,
            track.artist,
            (TrackMatcher.targetOf(track).durationSec ?: 0) * 1000L,
            track.albumName,
            AppSettings.lyricsSources.value,
            AppSettings.lyricsSourceOrder.value,
            AppSettings.prioritizeSyllableSync.value,
        )?.lines?.filter { !it.isGap }?.takeIf { it.isNotEmpty() } ?: return null
        if (!lines.isSynced) return Embeddable(lines.joinToString("\n") { it.text })
        return Embeddable(
            lines.joinToString("\n") { line ->
                "[${stamp(line.timeMs)}]" +
                    if (line.words.isEmpty()) line.text else line.words.joinToString(" ") { "<${stamp(it.startMs)}>${it.text}" }
            },
        )
    }

    private fun stamp(ms: Long) = "%02d:%02d.%02d".format(ms / 60_000, ms / 1000 % 60, ms / 10 % 100)
}
