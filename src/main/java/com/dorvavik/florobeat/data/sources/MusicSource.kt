package com.dorvavik.florobeat.data.sources

import com.dorvavik.florobeat.data.model.Song

/**
 * The kinds of source. [rank] orders them (lower is asked first): addons exist to find better
 * copies, so they come before the built-in YouTube source, which is the fallback.
 */
enum class SourceKind(val rank: Int, val canServeLossless: Boolean) {
    ADDON(0, true),
    YOUTUBE(1, false),
}

/** A configured source: the built-in YouTube one, or an addon identified from its manifest URL. */
data class SourceConfig(
    val id: String,
    val kind: SourceKind,
    val name: String,
    /** The addon's manifest URL; empty for YouTube. */
    val url: String = "",
)

/** What a probe of a source found. */
sealed interface SourceHealth {
    data class Healthy(val latencyMs: Long) : SourceHealth
    data class Unreachable(val message: String) : SourceHealth
}

/** What a stream is asked for: lossless, the best there is, or lossy at most [maxKbps]. */
sealed interface StreamRequest {
    data object Lossless : StreamRequest
    data object Best : StreamRequest
    data class Capped(val maxKbps: Int) : StreamRequest
}

/** A stream's format as its source declares it; unknown fields are null. */
data class StreamFormat(
    val codec: String? = null,
    val bitrateKbps: Int? = null,
    val sampleRateHz: Int? = null,
    val bitDepth: Int? = null,
    val isLossless: Boolean? = null,
    val isDolbyAtmos: Boolean = false,
) {
    /** e.g. "FLAC 16-bit 44.1 kHz" or "OPUS 160 kbps", for logs and badges. */
    val summary: String
        get() = listOfNotNull(
            codec?.uppercase() ?: "unknown codec",
            bitDepth?.let { "$it-bit" },
            sampleRateHz?.let { "${it / 1000.0} kHz" },
            bitrateKbps?.let { "$it kbps" },
        ).joinToString(" ")
}

/** A place music can come from. */
interface MusicSource {
    val kind: SourceKind
    val configId: String
    val displayName: String

    /** Up to [limit] songs for [query]; [waitForAll] asks a source with several backends to hear from all. */
    suspend fun search(query: String, limit: Int, waitForAll: Boolean): List<Song>

    /** A stream of the source's track [trackId] for [request], or null when it has none. */
    suspend fun stream(trackId: String, request: StreamRequest): SourceStream?

    suspend fun health(): SourceHealth
}
