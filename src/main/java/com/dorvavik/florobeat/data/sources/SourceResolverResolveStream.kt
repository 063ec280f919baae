package com.dorvavik.florobeat.data.sources

/*
 * Opens a stream for a track on the pinned source.
 */

internal suspend fun resolveStream(pinned: MusicSource, trackId: String, request: StreamRequest): SourceStream? = pinned.stream(trackId, request)
