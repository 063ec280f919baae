package com.dorvavik.florobeat.playback

import com.dorvavik.florobeat.data.sources.SourceResolver
import com.dorvavik.florobeat.data.sources.SourceStream
import com.dorvavik.florobeat.data.sources.TrackMatcher

/** Asks [SourceResolver] for a substitute stream for [target]. */
private suspend fun substituteTargetTask(target: TrackMatcher.Target): SourceStream? =
    SourceResolver.substituteForYouTube(target)
