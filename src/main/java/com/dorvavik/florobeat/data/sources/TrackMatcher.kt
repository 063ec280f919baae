package com.dorvavik.florobeat.data.sources

import com.dorvavik.florobeat.data.model.Song
import kotlin.math.abs

/** Decides whether a song found on another source is the same recording as the one wanted. */
object TrackMatcher {
    /** What is looked for: title, artists and, when known, the length in seconds. */
    data class Target(val title: String, val artists: List<String>, val durationSec: Int?)

    // Lengths within this many seconds agree; a known length that differs more rules a song out
    // when strict, and a much larger gap (another edit or a live take) rules it out always.
    private const val STRICT_SLACK_SEC = 3
    private const val LOOSE_SLACK_SEC = 15

    fun targetOf(song: Song): Target = Target(song.title, splitArtists(song.artist), seconds(song.duration))

    fun matches(target: Target, song: Song, strictLength: Boolean, requireSharedArtist: Boolean): Boolean {
        if (normalize(song.title) != normalize(target.title)) return false
        if (requireSharedArtist) {
            val wanted = target.artists.map(::normalize).toSet()
            if (splitArtists(song.artist).none { normalize(it) in wanted }) return false
        }
        val want = target.durationSec
        val have = seconds(song.duration)
        if (want == null || have == null) return !strictLength
        return abs(want - have) <= if (strictLength) STRICT_SLACK_SEC else LOOSE_SLACK_SEC
    }

    private fun splitArtists(artist: String): List<String> =
        artist.split(Regex(",|&| feat\\. | x ", RegexOption.IGNORE_CASE)).map { it.trim() }.filter { it.isNotEmpty() }

    // Case, punctuation and a trailing "(Remastered)"-style note don't make another recording.
    private fun normalize(s: String): String =
        s.lowercase().replace(Regex("\\s*[(\\[][^)\\]]*(remaster|version|edit)[^)\\]]*[)\\]]"), "")
            .filter { it.isLetterOrDigit() }

    /** "3:45" or "1:02:03" in seconds. */
    private fun seconds(text: String?): Int? =
        text?.split(':')?.map { it.trim().toIntOrNull() ?: return null }?.fold(0) { acc, n -> acc * 60 + n }
}
