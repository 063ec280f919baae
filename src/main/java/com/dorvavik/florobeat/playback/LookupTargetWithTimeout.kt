package com.dorvavik.florobeat.playback

import com.dorvavik.florobeat.data.sources.SourceResolver
import com.dorvavik.florobeat.data.sources.SourceStream
import com.dorvavik.florobeat.data.sources.TrackMatcher
import kotlinx.coroutines.withTimeoutOrNull

/** Gives the lookup twenty seconds; if nothing comes back by then the
 *  answer is null rather than an exception. */
internal suspend fun lookupTargetWithTimeout(target: TrackMatcher.Target): SourceStream? =
    withTimeoutOrNull(20_000) { SourceResolver.substituteForYouTube(target) }
