package com.dorvavik.florobeat.data.sources

/*
 * Opens a stream for a track on the given source.
 */

internal suspend fun openStream(source: MusicSource, trackId: String, request: StreamRequest): SourceStream? = source.stream(trackId, request)
