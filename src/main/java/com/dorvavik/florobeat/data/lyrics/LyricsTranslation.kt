package com.dorvavik.florobeat.data.lyrics

import android.content.Context
import com.dorvavik.florobeat.data.TrackLog
import com.dorvavik.florobeat.data.innertube.Innertube
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Translates lyrics line by line through the translation service, in batches, and keeps each
 * song's translation on disk so that showing it again needs no request.
 */
object LyricsTranslation {
    private const val TAG = "FloroBeat"
    /** Batches stay well under the service's request size. */
    private const val BATCH_CHARS = 1500
    private const val MAX_CACHED = 150

    internal val json = Json { ignoreUnknownKeys = true }
    /** One reader or writer of the cache directory at a time. */
    internal val diskMutex = Mutex()

    sealed interface Result {
        data class Translated(val lines: List<LyricLine>) : Result
        /** The lyrics are already in the target language. */
        data object SameLanguage : Result
        data object Unavailable : Result
    }

    /** A song's translation: each original text and its translation, or that none was needed. */
    @Serializable
    data class CachedTranslation(
        val version: Int = 2,
        val language: String,
        val sameLanguage: Boolean = false,
        val texts: Map<String, String> = emptyMap(),
    )

    /** Lines sent in one request. */
    data class Batch(val texts: List<String>)

    /** The translations of one [Batch], in its order, and the language the service detected. */
    data class BatchAnswer(val texts: List<String>, val detected: String?)

    /** [lines] in [language], keeping their timing; gaps and section labels stay as they are. */
    suspend fun translate(context: Context, videoId: String, lines: List<LyricLine>, language: String): Result {
        val texts = lines.flatMap { listOfNotNull(it.text, it.background?.text) }
            .filter { it.isNotBlank() && !Genius.isSectionHeader(it) }.distinct()
        if (texts.isEmpty()) return Result.Unavailable
        val key = "${videoId}_$language".replace(Regex("[^A-Za-z0-9_-]"), "_")
        readCache(context, key)?.takeIf { it.language == language }?.let { cached ->
            if (cached.sameLanguage) return Result.SameLanguage
            if (texts.all { it in cached.texts }) return Result.Translated(lines.map { it.translated(cached.texts) })
        }
        val answers = try {
            translateBatches(batches(texts), language)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            TrackLog.w(TAG, "Translation to $language failed: ${e.message}", videoId)
            return Result.Unavailable
        }
        val same = answers.all { it.detected != null && it.detected.substringBefore('-').equals(language.substringBefore('-'), true) }
        val map = texts.zip(answers.flatMap { it.texts }).toMap()
        writeCache(context, key, CachedTranslation(language = language, sameLanguage = same, texts = if (same) emptyMap() else map))
        return if (same) Result.SameLanguage else Result.Translated(lines.map { it.translated(map) })
    }

    private fun batches(texts: List<String>): List<Batch> {
        val out = mutableListOf<Batch>()
        var current = mutableListOf<String>()
        var chars = 0
        for (text in texts) {
            if (current.isNotEmpty() && chars + text.length > BATCH_CHARS) {
                out += Batch(current)
                current = mutableListOf()
                chars = 0
            }
            current += text
            chars += text.length + 1
        }
        if (current.isNotEmpty()) out += Batch(current)
        return out
    }

    /** The translated line reveals along with the original, whose timing it borrows. */
    private fun LyricLine.translated(map: Map<String, String>): LyricLine {
        val text = map[text] ?: return this
        return LyricLine(
            timeMs = timeMs,
            text = text,
            sungUntilMs = if (hasKnownEnd) endMs else null,
            background = background?.translated(map),
            alignment = alignment,
            timingSource = this,
        )
    }

    /** Sends one batch, its lines joined by newlines, and splits the answer back into lines. */
    internal suspend fun requestBatch(batch: Batch, target: String): BatchAnswer {
        val base = System.getProperty("florobeat.endpoint.translate", "https://translate.googleapis.com").trimEnd('/')
        val url = "$base/translate_a/single".toHttpUrl().newBuilder()
            .addQueryParameter("client", "gtx").addQueryParameter("sl", "auto")
            .addQueryParameter("tl", target).addQueryParameter("dt", "t").build()
        val request = Request.Builder().url(url).post(FormBody.Builder().add("q", batch.texts.joinToString("\n")).build()).build()
        // The answer is [[[translated, original, ...], ...], null, detectedLanguage, ...]; the
        // translated text comes in sentence pieces that together keep the newlines.
        val answer = json.parseToJsonElement(Innertube.http.newCall(request).awaitBody()) as? JsonArray
            ?: throw IOException("Translation answer is not a list")
        val joined = (answer.getOrNull(0) as? JsonArray).orEmpty()
            .joinToString("") { ((it as? JsonArray)?.getOrNull(0) as? JsonPrimitive)?.contentOrNull.orEmpty() }
        val texts = joined.split('\n').map { it.trim() }
        if (texts.size != batch.texts.size) throw IOException("Translation has ${texts.size} lines for ${batch.texts.size}")
        return BatchAnswer(texts, (answer.getOrNull(2) as? JsonPrimitive)?.contentOrNull)
    }

    private suspend fun Call.awaitBody(): String = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation(AwaitBodyCancellation(this))
        enqueue(AwaitBodyCallback(continuation))
    }

    /** Keeps the most recently used translations, deleting the rest. */
    internal fun trimCache(directory: File) {
        directory.listFiles { file -> file.name.endsWith(".json.gz") }.orEmpty()
            .sortedWith(NewestFirstComparator()).drop(MAX_CACHED).forEach { it.delete() }
    }
}
