package com.dorvavik.florobeat.download

import com.dorvavik.florobeat.data.DebugLog
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.DownloadQuality
import com.dorvavik.florobeat.data.sources.SourceResolver
import com.dorvavik.florobeat.data.sources.SourceStream
import com.dorvavik.florobeat.data.sources.TrackMatcher
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Resolve [track] to a download stream for [quality], or null when the lookup fails.
 * Clears [timedOut] once the lookup has finished.
 */
internal suspend fun fetchDownloadStream(
    track: Song,
    quality: DownloadQuality,
    timedOut: Ref.BooleanRef,
): SourceStream? {
    val stream = try {
        SourceResolver.forDownload(TrackMatcher.targetOf(track), SourceResolver.requestForDownload(quality))
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not logged and swallowed as a failed lookup.
        throw e
    } catch (e: Exception) {
        DebugLog.w("FloroBeat", "source lookup failed for ${track.videoId}: ${e.message}")
        null
    }
    // Cleared after a successful or failed lookup, but not when cancelled.
    timedOut.element = false
    return stream
}
