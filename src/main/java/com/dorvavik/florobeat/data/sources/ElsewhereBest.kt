/*
 * Searches every other source for the best stream of the target track, waiting for all of them,
 * and rejects lossless streams unless the caller wants lossless.
 */
package com.dorvavik.florobeat.data.sources

import com.dorvavik.florobeat.data.TrackLog
import kotlinx.coroutines.CoroutineScope

/**
 * Returns null when no source yields an acceptable stream.
 */
internal suspend fun CoroutineScope.elsewhereBest(
    elsewhere: List<MusicSource>,
    target: TrackMatcher.Target,
    strictLength: Boolean,
    wantsLossless: Boolean,
): Pair<MusicSource, SourceStream?>? = bestAcross(
    sources = elsewhere,
    accept = { source, stream ->
        (wantsLossless || stream.format.isLossless != true).also { ok ->
            if (!ok) {
                // Only an explicit true for isLossless is rejected, so a stream with unknown
                // losslessness (null) still passes.
                TrackLog.d(
                    "FloroBeat",
                    "${source.displayName} offered ${stream.format.summary}; more than this download asked for",
                )
            }
        }
    },
    waitForAll = true,
    target = target,
    request = StreamRequest.Best,
    strictLength = strictLength,
    requireSharedArtist = false,
)
