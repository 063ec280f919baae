package com.dorvavik.florobeat.data.innertube

import com.dorvavik.florobeat.data.TrackLog
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.stream.AudioStream

/**
 * Finds a fetchable audio URL for a track: the player endpoint's formats, asked as several
 * clients and ranked for playback (or picked under a bitrate ceiling for downloads), each URL
 * checked before it is handed out; when no client gives one, the NewPipe extractor.
 */
object StreamResolver {
    /** A URL that answered, with its bitrate in kbps and MIME type. */
    data class Stream(val url: String, val kbps: Int, val mime: String)

    /** One audio format of a player reply; [url] is null when it is only offered behind a signature cipher. */
    data class Audio(val itag: Int, val mime: String, val kbps: Int, val url: String?)

    // Clients differ in which formats they are given, so each is asked in turn.
    private val CLIENTS = listOf(Innertube.WEB_REMIX, Innertube.ANDROID_MUSIC, Innertube.IOS_MUSIC)

    /** Sets the extractor up once: NewPipe makes its requests through the app's HTTP client. */
    val init: Unit by lazy { NewPipe.init(ExtractorDownloader) }

    private val cache = ConcurrentHashMap<String, Pair<Stream, Long>>()
    private val walks = ConcurrentHashMap<String, Deferred<Stream>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The URL to play [videoId] from. A resolved URL is reused until shortly before it expires;
     * callers asking for the same track at once share one resolution.
     */
    suspend fun resolve(videoId: String): String = resolvePicked(videoId).url

    /** [resolve] with the picked stream's bitrate and MIME type, for the player's nerd stats. */
    suspend fun resolvePicked(videoId: String): Stream {
        cache[videoId]?.let { (stream, until) -> if (until > System.currentTimeMillis()) return stream }
        val walk = walks.computeIfAbsent(videoId) { scope.async { coalescedWalk(videoId) } }
        try {
            val stream = walk.await()
            cache[videoId] = stream to expiryOf(stream.url)
            return stream
        } finally {
            walks.remove(videoId, walk)
        }
    }

    /** Resolves [videoId] without the cache: two passes over the clients, then extraction. */
    suspend fun resolveUncached(videoId: String): Stream {
        init
        playerStream(videoId, RankForPlayback(), LinkedHashMap())?.let { return it }
        // Fresh visitor data can change what the clients are offered.
        runCatching { Innertube.ensureVisitorData(true) }
        playerStream(videoId, RankForPlayback(), LinkedHashMap())?.let { return it }
        TrackLog.w("FloroBeat", "no client gave a playable URL for $videoId; extracting", videoId)
        return newPipeStream(videoId, PickForQualityRef())
    }

    /** A download of [videoId]: MP4 (AAC) when [requireM4a], else Opus, at most [maxKbps] where offered. */
    suspend fun forDownload(videoId: String, maxKbps: Int, requireM4a: Boolean): Stream =
        downloadStream(requireM4a, videoId, maxKbps)

    /**
     * Asks each client's player endpoint for [videoId] and returns the first format [select] ranks
     * whose URL answers; [failures] collects why each client gave nothing.
     */
    suspend fun playerStream(videoId: String, select: (JsonObject) -> List<Audio>, failures: MutableMap<String, String>): Stream? {
        for (client in CLIENTS) {
            val player = try {
                Innertube.post("player", buildJsonObject { put("videoId", videoId) }, client)
            } catch (e: IOException) {
                failures[client.name] = e.message ?: "request failed"
                continue
            }
            val status = player.str("playabilityStatus", "status")
            if (status != "OK") {
                failures[client.name] = "$status: ${player.str("playabilityStatus", "reason")}"
                continue
            }
            val usable = select(player).filter { it.url != null }
            val hit = usable.firstOrNull { reachable(it.url!!) }
            if (hit != null) return Stream(hit.url!!, hit.kbps, hit.mime)
            failures[client.name] = if (usable.isEmpty()) "no format with a plain URL" else "${usable.size} URLs did not answer"
        }
        TrackLog.d("FloroBeat", "player clients for $videoId: $failures", videoId)
        return null
    }

    /** Every audio format of a player reply. */
    private fun audioOf(player: JsonObject): List<Audio> = player.objects("streamingData", "adaptiveFormats")
        .filter { it.str("mimeType").orEmpty().startsWith("audio/") }
        .map { f ->
            val bps = (f.str("averageBitrate") ?: f.str("bitrate"))?.toIntOrNull() ?: 0
            Audio(f.str("itag")?.toIntOrNull() ?: 0, f.str("mimeType").orEmpty(), bps / 1000, f.str("url"))
        }

    /** For playback: formats with a plain URL first, then the highest bitrate. */
    fun rankForPlayback(player: JsonObject): List<Audio> =
        audioOf(player).sortedWith(AudioUrlPresentFirst().then(AudioKbpsDescending()))

    fun pickAac(player: JsonObject, maxKbps: Int): List<Audio> =
        ceilingRank(audioOf(player).filter { it.mime.startsWith("audio/mp4") }, maxKbps)

    fun pickOpus(player: JsonObject, maxKbps: Int): List<Audio> =
        ceilingRank(audioOf(player).filter { it.mime.startsWith("audio/webm") && "opus" in it.mime }, maxKbps)

    /** The best bitrates at or under [maxKbps] first, then the ones above it from the lowest up. */
    private fun ceilingRank(formats: List<Audio>, maxKbps: Int): List<Audio> =
        formats.filter { it.kbps <= maxKbps }.sortedWith(AudioKbpsDescending()) +
            formats.filter { it.kbps > maxKbps }.sortedWith(AudioKbpsAscending())

    /** The extractor's pick under [maxKbps]: the best at or under it, else the lowest above it. */
    fun underCeiling(candidates: List<Pair<Int, AudioStream>>, maxKbps: Int): AudioStream? =
        candidates.filter { it.first <= maxKbps }.maxByOrNull { it.first }?.second
            ?: candidates.minByOrNull { it.first }?.second

    /** For playback through the extractor: the highest bitrate. */
    fun pickForQuality(candidates: List<Pair<Int, AudioStream>>): AudioStream? =
        candidates.maxByOrNull { it.first }?.second

    /** Extracts [videoId] with NewPipe, keeping [select]'s pick only if its URL answers. */
    suspend fun newPipeStream(videoId: String, select: (List<Pair<Int, AudioStream>>) -> AudioStream?): Stream {
        init
        val stream = withContext(Dispatchers.IO) { extractStream(videoId, select) }
        if (!reachable(stream.url)) throw IOException("extracted URL for $videoId did not answer")
        return stream
    }

    fun isM4a(s: AudioStream): Boolean = s.format == MediaFormat.M4A

    fun isWebmOpus(s: AudioStream): Boolean = s.format == MediaFormat.WEBMA_OPUS

    fun getMime(s: AudioStream): String = s.format?.mimeType ?: "application/octet-stream"

    /** Whether [url] serves bytes: a one-byte range request, as a player's first read would be. */
    private suspend fun reachable(url: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            Innertube.http.newCall(Request.Builder().url(url).header("Range", "bytes=0-0").build()).execute()
                .use { it.isSuccessful }
        }.getOrDefault(false)
    }

    /** When a URL stops working: its `expire` parameter less a margin, else in half an hour. */
    private fun expiryOf(url: String): Long {
        val expire = Regex("[?&]expire=(\\d+)").find(url)?.groupValues?.get(1)?.toLongOrNull()
        val now = System.currentTimeMillis()
        return if (expire != null) expire * 1000 - 5 * 60_000 else now + 30 * 60_000
    }

    /** NewPipe's HTTP hook, served by the app's client. */
    private object ExtractorDownloader : Downloader() {
        override fun execute(request: org.schabi.newpipe.extractor.downloader.Request): Response {
            val body = request.dataToSend()?.toRequestBody()
            val call = Request.Builder()
                .url(request.url())
                .headers(request.headers().mapValues { it.value.joinToString(",") }.toHeaders())
                .method(request.httpMethod(), body)
                .build()
            return Innertube.http.newCall(call).execute().use { r ->
                Response(r.code, r.message, r.headers.toMultimap(), r.body.string(), r.request.url.toString())
            }
        }
    }
}
