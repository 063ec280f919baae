package com.dorvavik.florobeat.data

import android.util.Log
import com.dorvavik.florobeat.data.model.Song
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Logging for playback and sources: every line goes to logcat and, when a video id is given,
 * is also kept in memory under that track so its history can be copied from the player.
 */
object TrackLog {

    private const val MAX_TRACKS = 30
    private const val MAX_LINES_PER_TRACK = 200

    // Access order: the track logged or read least recently is the one dropped when full.
    private val byTrack = object : LinkedHashMap<String, ArrayDeque<String>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ArrayDeque<String>>) =
            size > MAX_TRACKS
    }

    // Used only under the byTrack lock, since SimpleDateFormat is not thread-safe.
    private val clock = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun d(tag: String, message: String, videoId: String? = null) {
        Log.d(tag, message)
        keep(videoId, 'D', message)
    }

    fun i(tag: String, message: String, videoId: String? = null) {
        Log.i(tag, message)
        keep(videoId, 'I', message)
    }

    fun w(tag: String, message: String, videoId: String? = null) {
        Log.w(tag, message)
        keep(videoId, 'W', message)
    }

    fun e(tag: String, message: String, error: Throwable? = null, videoId: String? = null) {
        Log.e(tag, message, error)
        keep(videoId, 'E', if (error == null) message else "$message ($error)")
    }

    private fun keep(videoId: String?, level: Char, message: String) {
        if (videoId.isNullOrBlank()) return
        synchronized(byTrack) {
            val lines = byTrack.getOrPut(videoId) { ArrayDeque() }
            if (lines.size >= MAX_LINES_PER_TRACK) lines.removeFirst()
            lines.addLast("${clock.format(Date())} $level $message")
        }
    }

    /**
     * The track's details, the stream [snapshot] that is playing and the lines kept for it,
     * oldest first, as plain text for the clipboard.
     */
    fun forTrack(song: Song, snapshot: NerdStats.Snapshot?): String {
        val lines = synchronized(byTrack) { byTrack[song.videoId]?.toList().orEmpty() }
        return buildList {
            add("${song.title} - ${song.artist}")
            song.albumName?.let { add("Album: $it") }
            add("Video id: ${song.videoId}")
            song.duration?.let { add("Duration: $it") }
            song.localUri?.let { add("File: $it" + (song.audioFormat?.let { format -> " ($format)" } ?: "")) }
            song.playbackSource?.let { add("Playing from: $it") }
            song.sourceQuality?.let { add("Source quality: $it") }
            add("Stream: " + (snapshot?.let(::describe) ?: "none"))
            snapshot?.claimed?.let { add("Claimed: ${it.summary}" + if (snapshot.downgraded) " (downgraded)" else "") }
            add("Log (${lines.size} lines):")
            addAll(lines)
        }.joinToString("\n")
    }

    private fun describe(s: NerdStats.Snapshot): String = listOfNotNull(
        NerdStats.codecLabel(s.mimeType) ?: "unknown codec",
        s.sampleRateHz?.let { String.format(Locale.US, "%.1f kHz", it / 1000.0) },
        s.bitDepth?.let { "$it-bit" },
        s.channels?.let { "$it ch" },
        s.bitrateKbps?.let { "$it kbps" },
        s.sourceName?.let { "from $it" },
    ).joinToString(" · ")
}
