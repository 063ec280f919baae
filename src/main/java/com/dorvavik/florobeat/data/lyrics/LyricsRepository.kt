package com.dorvavik.florobeat.data.lyrics

import com.dorvavik.florobeat.data.TrackLog
import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.settings.AppSettings
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** Lyrics found for a track, and the provider that had them. */
data class Lyrics(val lines: List<LyricLine>, val source: LyricsSource)

/** True when the lines carry timing; plain lyrics all sit at 0. */
val List<LyricLine>.isSynced: Boolean get() = any { it.timeMs > 0 }

object LyricsRepository {
    private const val TAG = "FloroBeat"

    /** Recent answers, so the panel and the service asking for one track share one lookup. */
    private val recent = object : LinkedHashMap<String, Lyrics>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Lyrics>) = size > 12
    }

    /**
     * Asks the enabled [sources] in the user's [order] and returns the first lyrics found. With
     * [preferSyllable], a line-synced or plain answer is kept only as a fallback while the later
     * sources are asked for word-synced ones. A failing or empty provider is skipped; null when
     * none has lyrics.
     */
    suspend fun lyrics(
        videoId: String,
        title: String,
        artist: String,
        durationMs: Long,
        album: String?,
        sources: Set<LyricsSource>,
        order: List<LyricsSource>,
        preferSyllable: Boolean,
    ): Lyrics? {
        val chain = order.filter { it in sources }
        // The key's presence changes what Paxsenix answers, so it is part of the cache key.
        val key = "$videoId|$chain|$preferSyllable|${AppSettings.paxSenixApiKey.value.isNotBlank()}"
        synchronized(recent) { recent[key] }?.let { return it }
        var fallback: Lyrics? = null
        for (source in chain) {
            val lines = try {
                withContext(Dispatchers.IO) { fetch(source, title, artist, durationMs, album) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                TrackLog.w(TAG, "Lyrics: ${source.label} failed: ${e.message}", videoId)
                null
            }
            if (lines.isNullOrEmpty()) continue
            TrackLog.i(TAG, "Lyrics: ${lines.size} lines from ${source.label}", videoId)
            val found = Lyrics(lines, source)
            if (!preferSyllable || lines.any { it.isWordSynced }) {
                fallback = found
                break
            }
            if (fallback == null) fallback = found
        }
        fallback?.let { synchronized(recent) { recent[key] = it } }
        return fallback
    }

    private fun fetch(source: LyricsSource, title: String, artist: String, durationMs: Long, album: String?): List<LyricLine>? =
        when (source) {
            LyricsSource.PAXSENIX -> Paxsenix.lyrics(title, artist, durationMs)
            LyricsSource.LRCLIB -> lrclib(title, artist, durationMs, album)
            LyricsSource.GENIUS -> Genius.lyrics(title, artist)
        }

    /** GETs [url] and returns its body, or null on 404 (the provider has no such song). */
    internal fun get(url: String, bearer: String? = null): String? {
        val request = Request.Builder().url(url).apply { bearer?.let { header("Authorization", "Bearer $it") } }.build()
        Innertube.http.newCall(request).execute().use { response ->
            if (response.code == 404) return null
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            return response.body.string()
        }
    }

    internal fun parseJson(text: String): JsonElement = Innertube.json.parseToJsonElement(text)

    private fun endpoint(service: String, real: String) = System.getProperty("florobeat.endpoint.$service", real).trimEnd('/')

    // LRCLIB matches a track by its title, artist, album and length in seconds.
    private fun lrclib(title: String, artist: String, durationMs: Long, album: String?): List<LyricLine>? {
        val url = "${endpoint("lrclib", "https://lrclib.net")}/api/get".toHttpUrl().newBuilder()
            .addQueryParameter("track_name", title)
            .addQueryParameter("artist_name", artist)
            .apply {
                album?.let { addQueryParameter("album_name", it) }
                if (durationMs > 0) addQueryParameter("duration", (durationMs / 1000).toString())
            }.build().toString()
        val body = get(url)?.let(::parseJson) as? JsonObject ?: return null
        val synced = body.string("syncedLyrics")
        return parseLrc(synced ?: body.string("plainLyrics") ?: return null)
    }

    /** Word-synced lyrics with backing vocals and duet sides; asked only with the user's API key. */
    private object Paxsenix {
        fun lyrics(title: String, artist: String, durationMs: Long): List<LyricLine>? {
            val key = AppSettings.paxSenixApiKey.value.trim()
            if (key.isEmpty()) return null
            val base = endpoint("paxsenix", "https://lyrics.paxsenix.org")
            val search = "$base/apple-music/search".toHttpUrl().newBuilder()
                .addQueryParameter("q", "$title $artist").build().toString()
            val hits = get(search, key)?.let(::parseJson) as? JsonArray ?: return null
            // The same title by the same artist; of several, the one closest in length.
            val hit = hits.filterIsInstance<JsonObject>()
                .filter { it.string("songName").equals(title, true) && it.string("artistName").orEmpty().contains(artist, true) }
                .minByOrNull { if (durationMs > 0) kotlin.math.abs((it.long("duration") ?: 0L) - durationMs) else 0L }
                ?: return null
            val url = "$base/apple-music/lyrics".toHttpUrl().newBuilder()
                .addQueryParameter("id", hit.string("id")).build().toString()
            val body = get(url, key)?.let(::parseJson) as? JsonObject ?: return null
            val syllable = body.string("type") == "Syllable"
            return (body["content"] as? JsonArray)?.filterIsInstance<JsonObject>()?.mapNotNull { entry ->
                val side = if (entry.bool("oppositeTurn")) LyricAlignment.End else LyricAlignment.Start
                val main = voice(entry["text"], syllable, side, entry.long("timestamp"), entry.long("endtime"))
                    ?: return@mapNotNull null
                val backing = if (entry.bool("background")) voice(entry["backgroundText"], syllable, side, null, null) else null
                main.copy(background = backing)
            }
        }

        /** One sung line from its word list; "part" marks a syllable that joins the next one without a space. */
        private fun voice(words: JsonElement?, syllable: Boolean, side: LyricAlignment, start: Long?, end: Long?): LyricLine? {
            val parts = (words as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
                .filter { !it.string("text").isNullOrBlank() }
            if (parts.isEmpty()) return null
            val text = buildString { parts.forEach { append(it.string("text")); if (!it.bool("part")) append(' ') } }.trim()
            val timed = parts.map { LyricWord(it.string("text")!!, it.long("timestamp") ?: 0L, it.long("endtime") ?: 0L) }
            return LyricLine(
                timeMs = start ?: timed.first().startMs,
                text = text,
                words = if (syllable) timed else emptyList(),
                sungUntilMs = end ?: timed.last().endMs,
                alignment = side,
            )
        }
    }

    private fun JsonObject.string(key: String) = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
    private fun JsonObject.long(key: String) = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.longOrNull
    private fun JsonObject.bool(key: String) = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.booleanOrNull == true
}

private val LRC_TIME = Regex("""\[(\d{1,3}):(\d{1,2}(?:[.:]\d{1,3})?)]""")
private val LRC_WORD = Regex("""<(\d{1,3}):(\d{1,2}(?:[.:]\d{1,3})?)>""")

private fun lrcMs(minutes: String, seconds: String): Long =
    minutes.toLong() * 60_000 + (seconds.replace(':', '.').toDouble() * 1000).toLong()

/**
 * Parses LRC text: "[mm:ss.xx]line" rows (several stamps repeat a line), with optional
 * "<mm:ss.xx>" word stamps (enhanced LRC) that make the line word-synced. Text without any stamp
 * is plain lyrics, one line per row at time 0.
 */
fun parseLrc(text: String): List<LyricLine> {
    val rows = text.lines().map { it.trim() }
    if (rows.none { LRC_TIME.containsMatchIn(it) }) {
        return rows.dropWhile { it.isEmpty() }.dropLastWhile { it.isEmpty() }.map { LyricLine(0L, it) }
    }
    // Rows that don't start with a stamp ("[ar:Artist]" and other tags) are skipped.
    val lines = rows.flatMap { row ->
        val stamps = generateSequence(LRC_TIME.matchAt(row, 0)) { LRC_TIME.matchAt(row, it.range.last + 1) }.toList()
        if (stamps.isEmpty()) return@flatMap emptyList()
        val body = row.substring(stamps.last().range.last + 1)
        stamps.map { stamp -> lrcLine(lrcMs(stamp.groupValues[1], stamp.groupValues[2]), body) }
    }.sortedBy { it.timeMs }
    // An empty stamped row only marks where the previous line stops.
    return lines.mapIndexedNotNull { i, line ->
        if (line.text.isEmpty()) null
        else if (line.words.isEmpty()) line.copy(sungUntilMs = lines.getOrNull(i + 1)?.takeIf { it.text.isEmpty() }?.timeMs)
        else line
    }
}

private fun lrcLine(timeMs: Long, body: String): LyricLine {
    val marks = LRC_WORD.findAll(body).toList()
    if (marks.isEmpty()) return LyricLine(timeMs, body.trim())
    val words = marks.mapIndexedNotNull { i, mark ->
        val next = marks.getOrNull(i + 1)
        val word = body.substring(mark.range.last + 1, next?.range?.first ?: body.length).trim()
        if (word.isEmpty()) return@mapIndexedNotNull null
        val start = lrcMs(mark.groupValues[1], mark.groupValues[2])
        // A word ends where the next stamp is; the last one without a closing stamp gets a second.
        LyricWord(word, start, next?.let { lrcMs(it.groupValues[1], it.groupValues[2]) } ?: (start + 1000))
    }
    return LyricLine(timeMs, words.joinToString(" ") { it.text }, words)
}
