package com.dorvavik.florobeat.data.sources

/**
 * A playable stream: its URL, format and the headers needed to fetch it.
 */
data class SourceStream(
    val url: String,
    val format: StreamFormat = StreamFormat(),
    val headers: Map<String, String> = emptyMap(),
    val belowRequest: Boolean = false,
    val durationSec: Int? = null,
    /**
     * Config id of the source that made this stream, if known.
     */
    val sourceConfigId: String? = null,
)
