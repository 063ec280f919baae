/*
 * Reports plays to ListenBrainz. Both public calls log a line and hand off to submit, which builds
 * the submit-listens JSON body, posts it with the token on the IO dispatcher and turns any failure
 * into a failed Result. A "playing_now" listen carries no timestamp; a finished one carries its
 * start in epoch seconds. primaryArtist, which the Last.fm client also calls, cuts a credit down
 * to its first name when the caller asks for it.
 */
package com.dorvavik.florobeat.data.scrobbling

import com.dorvavik.florobeat.data.TrackLog
import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.model.Song
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Artist credits are joined as "A, B & C" or "A feat. B"; the first name is the primary artist. */
private val ARTIST_SEPARATORS = Regex("\\s*(,|&|\\bfeat\\.?|\\bft\\.|\\bx\\b)\\s*", RegexOption.IGNORE_CASE)

/**
 * Splits at most once, at the first separator, and keeps the part before it, trimmed. Example:
 * "Alice feat. Bob & Carol" gives "Alice". If that part is blank, as in ", Bob", the whole credit
 * is returned unchanged.
 */
internal fun primaryArtist(artist: String): String =
    artist.split(ARTIST_SEPARATORS, limit = 2).first().trim().ifBlank { artist }

/** Submits listens to ListenBrainz with the user's token. */
object ListenBrainzManager {
    /**
     * The system property is read on every access. The trailing slash is dropped so that the
     * "/1/submit-listens" path joins with a single slash.
     */
    private val base: String
        get() = System.getProperty("florobeat.endpoint.listenbrainz", "https://api.listenbrainz.org").trimEnd('/')

    /** Tells ListenBrainz that [song] is playing, now at [positionMs]. */
    suspend fun submitPlayingNow(
        token: String,
        song: Song,
        positionMs: Long,
        durationMs: Long?,
        primaryArtistOnly: Boolean,
    ): Result<Unit> {
        // positionMs is only logged; the request carries neither a position nor a timestamp.
        TrackLog.d("FloroBeat", "ListenBrainz playing now at ${positionMs}ms", song.videoId)
        return submit(token, "playing_now", song, null, durationMs, primaryArtistOnly)
    }

    /** Records a finished listen of [song] that started at [startMs] and ended at [endMs] (epoch ms). */
    suspend fun submitFinished(
        token: String,
        song: Song,
        startMs: Long,
        endMs: Long,
        durationMs: Long?,
        primaryArtistOnly: Boolean,
    ): Result<Unit> {
        // The length is only logged, in whole seconds. Example: start 1000, end 181500 logs 180s.
        TrackLog.d("FloroBeat", "ListenBrainz listen of ${(endMs - startMs) / 1000}s", song.videoId)
        return submit(token, "single", song, startMs / 1000, durationMs, primaryArtistOnly)
    }

    private suspend fun submit(
        token: String,
        listenType: String,
        song: Song,
        listenedAt: Long?,
        durationMs: Long?,
        primaryArtistOnly: Boolean,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // A blank or whitespace-only token fails before any request, and onFailure still logs
            // it.
            if (token.isBlank()) throw IOException("No ListenBrainz token")
            val body = buildJsonObject {
                put("listen_type", listenType)
                putJsonArray("payload") {
                    add(buildJsonObject {
                        // Left out when listenedAt is null, as it is for playing_now.
                        listenedAt?.let { put("listened_at", it) }
                        putJsonObject("track_metadata") {
                            put("artist_name", if (primaryArtistOnly) primaryArtist(song.artist) else song.artist)
                            put("track_name", song.title)
                            song.albumName?.takeIf { it.isNotBlank() }?.let { put("release_name", it) }
                            putJsonObject("additional_info") {
                                durationMs?.takeIf { it > 0 }?.let { put("duration_ms", it) }
                                // A track with a localUri, downloaded or on the device, gets no
                                // music.youtube.com link.
                                if (song.localUri == null) put("origin_url", "https://music.youtube.com/watch?v=${song.videoId}")
                                put("submission_client", "FloroBeat")
                            }
                        }
                    })
                }
            }
            val request = Request.Builder()
                .url("$base/1/submit-listens")
                .header("Authorization", "Token ${token.trim()}")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // use closes the response. The body of a successful reply is never read, so any 2xx
            // status counts as success.
            Innertube.http.newCall(request).execute().use { r ->
                if (!r.isSuccessful) {
                    // ListenBrainz explains a refusal as {"code": ..., "error": "..."}.
                    val reason = runCatching {
                        // If the body is not JSON or has no "error" field, reason is null.
                        Innertube.json.parseToJsonElement(r.body.string()).jsonObject["error"]?.jsonPrimitive?.contentOrNull
                    }.getOrNull()
                    throw IOException(reason ?: "ListenBrainz: HTTP ${r.code}")
                }
            }
        }.onFailure { TrackLog.w("FloroBeat", "ListenBrainz $listenType failed: ${it.message}", song.videoId) }
    }
}
