/*
 * Finds a downloadable audio stream for a video in the requested container, M4A or WebM Opus,
 * under a bitrate ceiling. It asks the player clients twice, half a second apart, then falls back
 * to page extraction. A shared offered flag is set by either path's selector whenever a matching
 * format exists, and it decides which error is thrown when both paths fail.
 */
package com.dorvavik.florobeat.data.innertube

import com.dorvavik.florobeat.data.TrackLog
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

internal suspend fun downloadStream(requireM4a: Boolean, videoId: String, maxKbps: Int): StreamResolver.Stream {
    // Touching the lazy initialiser makes sure the extractor is set up before any request
    StreamResolver.init
    val gate: (JsonObject) -> List<StreamResolver.Audio> = {
        if (requireM4a) StreamResolver.pickAac(it, maxKbps) else StreamResolver.pickOpus(it, maxKbps)
    }
    // True once any source offered a matching format, even if fetching it then failed
    var offered = false
    // Only the second attempt waits 500 ms, and a non-null hit returns at once, so a first-try
    // success skips the delay.
    repeat(2) { attempt ->
        if (attempt > 0) delay(500)
        val hit = StreamResolver.playerStream(videoId, {
            val audio = gate(it)
            if (audio.isNotEmpty()) offered = true
            audio
        }, LinkedHashMap())
        if (hit != null) return hit
    }
    val container = if (requireM4a) "MP4" else "Opus"
    TrackLog.w(
        "FloroBeat",
        "no client minted a usable $container URL for $videoId; extracting",
    )
    runCatching {
        StreamResolver.newPipeStream(videoId) { formats ->
            val candidates = formats.filter { (_, fmt) ->
                if (requireM4a) StreamResolver.isM4a(fmt) else StreamResolver.isWebmOpus(fmt)
            }
            val pick = StreamResolver.underCeiling(candidates, maxKbps)
            if (pick != null) offered = true
            pick
        }
    }.fold(
        onSuccess = { return it },
        onFailure = { TrackLog.w("FloroBeat", "extraction found no $container for $videoId: ${it.message}") },
    )
    // Separates a format that existed but couldn't be fetched from one that was never offered at
    // all.
    if (offered) {
        error("Couldn't reach a downloadable copy just now — try again")
    }
    error("No downloadable audio for this track")
}
