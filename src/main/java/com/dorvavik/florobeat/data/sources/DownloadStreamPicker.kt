package com.dorvavik.florobeat.data.sources

import com.dorvavik.florobeat.data.TrackLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Picks the stream to download for [target].  Lossless-capable sources are asked first, in rank order, while the
 * rest are searched in parallel.  Returns null when nothing found beats YouTube's AAC.
 */
internal class DownloadStreamPicker(private val target: TrackMatcher.Target, private val request: StreamRequest) {
    suspend operator fun invoke(scope: CoroutineScope): SourceStream? {
        if (target.title.isBlank()) return null
        val qualityWanted: Boolean
        // A capped request never leads to a download from another source.
        when (request) {
            is StreamRequest.Lossless -> qualityWanted = true
            is StreamRequest.Best -> qualityWanted = false
            is StreamRequest.Capped -> return null
        }

        val usable = SourceRegistry.active()
        // This is an empty string when no YouTube source is active.
        val youTube = usable.firstOrNull { it.kind == SourceKind.YOUTUBE }?.configId.orEmpty()
        val ordered = SourceResolver.rankedAbove(youTube, usable)
        val knownDuration = target.durationSec != null
        // First pass: every lossless-capable source, in rank order; the remaining sources are searched in parallel.
        val losslessFirst = if (qualityWanted) ordered.filter { it.kind.canServeLossless } else emptyList()
        // When quality is not wanted, the lossless list is empty and every ranked source goes to
        // the parallel search.
        val restAfterLossless = ordered - losslessFirst.toSet()

        val elsewhere = scope.async {
            bestAcross(restAfterLossless, target, request, true, knownDuration, true) { _, _ -> true }?.let { (source, hit) -> hit?.let { source to it } }
        }

        // Best offer seen so far, across both passes.
        var best: Pair<MusicSource, SourceStream>? = null
        for (source in losslessFirst) {
            val hit = SourceResolver.matchAndStream(source, target, request, true, knownDuration) ?: continue

            // An unknown lossless flag counts as lossy; Dolby Atmos is accepted as well.
            if (hit.format.isLossless == true || hit.format.isDolbyAtmos) {
                TrackLog.d("FloroBeat",
                           "download: '${target.title}' from ${source.displayName} at ${hit.format.summary}")
                // The first lossless or Dolby hit ends the search, so the parallel search is
                // dropped.
                elsewhere.cancel()
                return hit
            } else {
                TrackLog.d("FloroBeat",
                           "${source.displayName} offered ${hit.format.summary} to download; not lossless or Dolby")
                // Lossless-capable source handed over something lossy; keep it if it is the best so far.
                if (SourceResolver.isBetter(hit.format, best?.second?.format)) best = source to hit
            }
        }

        // Lossy hits from the first pass still wait for the parallel result, and the better of the
        // two is kept.
        val others = elsewhere.await()
        if (others != null) {
            val (source, hit) = others
            if (SourceResolver.isBetter(hit.format, best?.second?.format)) best = source to hit
        }

        // No hit from either pass leaves the download to YouTube.
        val (source, hit) = best ?: return null
        // Nothing that beats YouTube's AAC: leave the download to YouTube.
        if (!SourceResolver.beatsYouTubeAac(hit.format)) {
            TrackLog.d("FloroBeat",
                       "best offered for '${target.title}' is ${source.displayName}'s ${hit.format.summary};" + " taking YouTube's AAC over that")
            return null
        }
        TrackLog.d("FloroBeat",
            "download: '${target.title}' from ${source.displayName} at ${hit.format.summary}, over YouTube's AAC")
        return hit
    }
}
