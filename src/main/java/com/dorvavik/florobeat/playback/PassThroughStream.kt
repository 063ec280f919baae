package com.dorvavik.florobeat.playback

import com.dorvavik.florobeat.data.sources.SourceStream

/** Returns the given stream unchanged. */
internal suspend fun passThroughStream(stream: SourceStream): SourceStream = stream
