package com.dorvavik.florobeat.data

import com.dorvavik.florobeat.data.sources.SourceRegistry
import com.dorvavik.florobeat.data.sources.StreamFormat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap

object NerdStats {

    private val LOSSLESS_CODEC_SUFFIXES = listOf("flac", "alac", "raw")

    /**
     * This suffix match is case-sensitive, unlike the one in codecLabel. "raw" means PCM also
     * counts as lossless.
     */
    fun isLosslessMime(mimeType: String?): Boolean =
        mimeType != null && LOSSLESS_CODEC_SUFFIXES.any { mimeType.endsWith(it) }

    /**
     * Plain "eac3" counts here as well as "eac3-joc".
     */
    fun isDolbyAtmosMime(mimeType: String?): Boolean =
        mimeType != null && (mimeType.endsWith("eac3-joc") || mimeType.endsWith("eac3"))

    fun codecLabel(mimeType: String?): String? = when {
        mimeType == null -> null
        // Each suffix is checked in this order and the first match wins. A MIME type with no known
        // suffix falls through to the generic rules below.
        mimeType.endsWith("flac", ignoreCase = true) -> "FLAC"
        mimeType.endsWith("opus", ignoreCase = true) -> "Opus"
        mimeType.endsWith("mp4a-latm", ignoreCase = true) || mimeType.endsWith("aac", ignoreCase = true) -> "AAC"
        mimeType.endsWith("mpeg", ignoreCase = true) || mimeType.endsWith("mp3", ignoreCase = true) -> "MP3"
        mimeType.endsWith("alac", ignoreCase = true) -> "ALAC"
        mimeType.endsWith("raw", ignoreCase = true) -> "PCM"
        mimeType.endsWith("vorbis", ignoreCase = true) -> "Vorbis"
        mimeType.endsWith("eac3-joc", ignoreCase = true) -> "E-AC-3 JOC"
        mimeType.endsWith("eac3", ignoreCase = true) -> "E-AC-3"
        // Unknown types are shown by their subtype in upper case, e.g. "audio/x-foo" gives
        // "X-FOO".
        mimeType.contains("/") -> mimeType.substringAfterLast("/").uppercase()
        else -> mimeType.uppercase()
    }

    /**
     * When the bitrate is null it reads as 0, so a lossy stream with an unknown bitrate falls in
     * none of the quality tiers.
     */
    class Snapshot(
        val mimeType: String?,
        val bitrateKbps: Int?,
        val sampleRateHz: Int?,
        val channels: Int?,
        val bitDepth: Int? = null,
        val claimed: StreamFormat? = null,
        /** Label of the source that served this stream. */
        val sourceName: String? = null,
    ) {
        /** Lossless codec, judged by the MIME type's suffix. */
        val isLossless: Boolean get() = isLosslessMime(mimeType)

        val isDolbyAtmos: Boolean get() = isDolbyAtmosMime(mimeType)

        /** Lossless and above 16-bit or above 48 kHz. */
        val isHiRes: Boolean get() = isLossless &&
            ((bitDepth ?: 0) > 16 || (sampleRateHz ?: 0) > 48000)

        /** Lossy at [HI_QUALITY_KBPS] or more. */
        val isHiQuality: Boolean get() = !isLossless && (bitrateKbps ?: 0) >= HI_QUALITY_KBPS

        /** Mid-bitrate lossy. */
        val isMediumQuality: Boolean get() = !isLossless && (bitrateKbps ?: 0) in (LOW_QUALITY_MAX_KBPS + 1) until HI_QUALITY_KBPS

        /** Lossy at no more than [LOW_QUALITY_MAX_KBPS] (and a known bitrate). */
        val isLowQuality: Boolean get() = !isLossless && (bitrateKbps ?: 0) in 1..LOW_QUALITY_MAX_KBPS

        /**
         * A drop is reported only when both the claimed and the actual value are known. For
         * example, a claimed 96000 Hz that plays at 44100 Hz counts as downgraded. Any null side
         * counts as no drop.
         */
        val downgraded: Boolean get() {
            val want = claimed ?: return false
            val wantRate = want.sampleRateHz; val wantDepth = want.bitDepth
            if (wantRate != null && sampleRateHz != null && sampleRateHz < wantRate) return true
            if (wantDepth != null && bitDepth != null && bitDepth < wantDepth) return true
            return false
        }
    }

    val current = MutableStateFlow<Snapshot?>(null)

    /** Video ids whose lossless race is in flight. */
    val racingLossless = MutableStateFlow<Set<String>>(emptySet())

    /**
     * update retries on contention, so concurrent starts and ends never drop an id. Because this
     * is a set, a second start for the same id followed by one end clears it.
     */
    fun onLosslessRaceStart(videoId: String) {
        racingLossless.update { it + videoId }
    }

    fun onLosslessRaceEnd(videoId: String) {
        racingLossless.update { it - videoId }
    }

    /** Bitrate picked per video id. */
    private val picked = ConcurrentHashMap<String, Int>()

    /** Stream format declared by the source, per track id. */
    private val declared = ConcurrentHashMap<String, StreamFormat>()

    /** Source name per track id. */
    private val sources = ConcurrentHashMap<String, String>()

    /** Each map is cleared once it holds this many entries. */
    private const val MAX_REMEMBERED = 64

    /**
     * @param source name of the source that served the stream; ignored when blank.
     */
    fun onStreamPicked(videoId: String, kbps: Int, source: String? = null) {
        // A bitrate of zero or less is not recorded. When the map is full it is emptied whole, so
        // older ids can disappear while the new entry is kept.
        if (kbps > 0) {
            if (picked.size >= MAX_REMEMBERED) picked.clear()
            picked[videoId] = kbps
        }
        if (!source.isNullOrBlank()) {
            if (sources.size >= MAX_REMEMBERED) sources.clear()
            sources[videoId] = source
        }
    }

    /** Record the format a source declared for a track, and that source when given. */
    fun onSourceStream(trackId: String?, format: StreamFormat, source: String? = null) {
        if (trackId.isNullOrBlank()) return
        if (declared.size >= MAX_REMEMBERED) declared.clear()
        declared[trackId] = format
        if (!source.isNullOrBlank()) {
            if (sources.size >= MAX_REMEMBERED) sources.clear()
            sources[trackId] = source
        }
    }

    /** Record the source of a track without touching [picked] or [declared]. */
    fun recordSource(mediaId: String?, source: String?) {
        if (mediaId.isNullOrBlank() || source.isNullOrBlank()) return
        if (sources.size >= MAX_REMEMBERED) sources.clear()
        sources[mediaId] = source
    }

    /** Source for a media id, falling back to the second part of its parsed track key. */
    fun sourceFor(mediaId: String?): String? {
        val id = mediaId ?: return null
        // A direct entry wins over the lookup through the parsed track key.
        sources[id]?.let { return it }
        val (_, suffix) = SourceRegistry.parseTrackKey(id) ?: return null
        if (suffix != null) return sources[suffix]
        return null
    }

    /** Bitrate recorded by [onStreamPicked] for this video. */
    fun pickedBitrateKbps(videoId: String?): Int? = videoId?.let { picked[it] }

    /** Forget the declared format and source of a track. */
    fun clearDeclared(trackId: String?) {
        // The picked bitrate is kept here, and only forgetLastSession clears it.
        if (trackId == null) return
        declared.remove(trackId)
        sources.remove(trackId)
    }

    /** Declared format for a media id, falling back to the second part of its parsed track key. */
    fun declaredFormat(mediaId: String?): StreamFormat? {
        val id = mediaId ?: return null
        declared[id]?.let { return it }
        val (_, suffix) = SourceRegistry.parseTrackKey(id) ?: return null
        if (suffix != null) return declared[suffix]
        return null
    }

    fun forgetLastSession() {
        current.value = null
        racingLossless.value = emptySet()
        picked.clear()
        declared.clear()
        sources.clear()
    }

    /**
     * Lossy tiers are low at 1–80, medium at 81–255 and high at 256 or more.
     */
    const val HI_QUALITY_KBPS = 256
    const val LOW_QUALITY_MAX_KBPS = 80
}
