/*
 * Resolves audio through NewPipe's YouTube extractor. After the watch page is fetched, only
 * progressive HTTP streams with a non-blank URL are kept, and each is paired with its average
 * bitrate. The caller's selector then picks one, which is logged with the elapsed time and
 * returned as a Stream.
 */
package com.dorvavik.florobeat.data.innertube

import android.os.SystemClock
import com.dorvavik.florobeat.data.TrackLog
import kotlin.Pair
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.DeliveryMethod

internal suspend fun extractStream(
    videoId: String,
    select: (List<Pair<Int, AudioStream>>) -> AudioStream?,
): StreamResolver.Stream {
    val started = SystemClock.elapsedRealtime()
    val ext = ServiceList.YouTube.getStreamExtractor("https://www.youtube.com/watch?v=$videoId")
    ext.fetchPage()
    val candidates = ext.audioStreams
        .filter { !it.content.isNullOrBlank() && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
        .map { it.averageBitrate to it }
    // An empty candidate list and a null selection both end in this error.
    val best = select(candidates) ?: error("Track unavailable: no audio streams")
    TrackLog.d(
        "FloroBeat",
        "NewPipe picked ${best.format?.name} @ ${best.averageBitrate}kbps " +
            "(extraction held the gate ${SystemClock.elapsedRealtime() - started}ms)",
    )
    return StreamResolver.Stream(best.content, best.averageBitrate, StreamResolver.getMime(best))
}
