package com.dorvavik.florobeat.data.sources

import com.dorvavik.florobeat.data.TrackLog
import com.dorvavik.florobeat.data.settings.DownloadQuality
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.CancellationException

/** Finds a track on the configured sources and picks the stream to play or download. */
object SourceResolver {
    /** The best AAC YouTube gives (premium); a copy must beat it to be worth taking instead. */
    private const val YOUTUBE_AAC_KBPS = 256

    /** How many matching songs of one source are tried for a stream. */
    private const val STREAM_TRIES = 3

    /**
     * Searches [source] for [target] and opens a stream of the first matching song that has one,
     * lossless songs first. A source that fails counts as having nothing.
     */
    suspend fun matchAndStream(
        source: MusicSource,
        target: TrackMatcher.Target,
        request: StreamRequest,
        waitForAll: Boolean,
        strictLength: Boolean,
        requireSharedArtist: Boolean = true,
    ): SourceStream? = try {
        val query = (target.artists.take(1) + target.title).joinToString(" ")
        matchAndStreamCandidates(source, query, waitForAll)
            .filter { TrackMatcher.matches(target, it, strictLength, requireSharedArtist) }
            .sortedWith(SourceResolverPreferredComparator())
            .take(STREAM_TRIES)
            .firstNotNullOfOrNull { openStream(source, it.videoId, request) }
            ?.copy(sourceConfigId = source.configId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        TrackLog.w("FloroBeat", "${source.displayName} failed for '${target.title}': ${e.message}")
        null
    }

    /** Whether [a] is a better format than [b] (any format beats none). */
    fun isBetter(a: StreamFormat, b: StreamFormat?): Boolean = b == null || quality(a) > quality(b)

    // Lossless, then Dolby Atmos, then lossy; within a tier more bits, rate and bitrate win.
    private fun quality(f: StreamFormat): Long {
        val tier = when {
            f.isLossless == true -> 3L
            f.isDolbyAtmos -> 2L
            else -> 1L
        }
        return ((tier * 64 + (f.bitDepth ?: 0)) * 1_000_000 + (f.sampleRateHz ?: 0)) * 10_000 + (f.bitrateKbps ?: 0)
    }

    /** [sources] that rank above [configId]'s, best first; all of them when it is not among them. */
    fun rankedAbove(configId: String, sources: List<MusicSource>): List<MusicSource> {
        val sorted = sources.sortedBy { it.kind.rank }
        val own = sorted.indexOfFirst { it.configId == configId }
        return if (own < 0) sorted else sorted.subList(0, own)
    }

    /** Lossless or Dolby Atmos always beats YouTube's AAC; a lossy copy only at a higher bitrate. */
    fun beatsYouTubeAac(format: StreamFormat): Boolean =
        format.isLossless == true || format.isDolbyAtmos || (format.bitrateKbps ?: 0) > YOUTUBE_AAC_KBPS

    suspend fun forDownload(target: TrackMatcher.Target, request: StreamRequest): SourceStream? =
        coroutineScope { DownloadStreamPicker(target, request)(this) }

    fun requestForDownload(quality: DownloadQuality): StreamRequest =
        if (quality.keepsLossless) StreamRequest.Lossless else StreamRequest.Capped(quality.maxKbps)

    /**
     * A stream of [target] from another source, for when YouTube has none to play. The first
     * source to offer one wins; its length must agree when the target's is known.
     */
    suspend fun substituteForYouTube(target: TrackMatcher.Target): SourceStream? {
        if (target.title.isBlank()) return null
        val usable = SourceRegistry.active()
        val youTube = usable.firstOrNull { it.kind == SourceKind.YOUTUBE }?.configId.orEmpty()
        val others = usable.filter { it.configId != youTube }
        val (source, stream) = bestAcross(
            sources = others,
            target = target,
            request = StreamRequest.Best,
            waitForAll = false,
            strictLength = target.durationSec != null,
            requireSharedArtist = true,
            accept = { _, _ -> true },
        ) ?: return null
        TrackLog.d("FloroBeat", "substitute for '${target.title}': ${source.displayName} at ${stream?.format?.summary}")
        return stream
    }
}
