package com.dorvavik.florobeat.data.scrobbling

import com.dorvavik.florobeat.data.TrackLog
import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.Request

/**
 * The Last.fm API client: signed POSTs (`api_sig`) for the mobile session, now-playing and
 * scrobbles. The key and secret are the user's own, from settings.
 */
object LastFM {
    @Serializable
    data class Session(val name: String, val key: String)

    /** The `auth.getMobileSession` reply. */
    @Serializable
    data class Auth(val session: Session)

    @Volatile private var endpoint = ""
    @Volatile private var apiKey = ""
    @Volatile private var secret = ""
    @Volatile private var sessionKey = ""

    /** Sets the key and secret for a login; the endpoint is read from settings, the session kept. */
    fun initialize(apiKey: String, secret: String) =
        configure(AppSettings.lastfmEndpoint.value, apiKey, secret, sessionKey)

    fun configure(endpoint: String, apiKey: String, secret: String, sessionKey: String) {
        this.endpoint = endpoint
        this.apiKey = apiKey.trim()
        this.secret = secret.trim()
        this.sessionKey = sessionKey
    }

    /** Logs in with the user's name and password; on success the session is used from then on. */
    suspend fun getMobileSession(username: String, password: String): Result<Auth> =
        call("auth.getMobileSession", mapOf("username" to username, "password" to password)).mapCatching { reply ->
            Innertube.json.decodeFromJsonElement(Auth.serializer(), reply).also { sessionKey = it.session.key }
        }

    suspend fun updateNowPlaying(song: Song, durationMs: Long?, primaryArtistOnly: Boolean): Result<Unit> =
        call("track.updateNowPlaying", trackParams(song, durationMs, primaryArtistOnly), signedIn = true).map { }

    /** Scrobbles [song] as a play that started at [startedAtMs] (epoch milliseconds). */
    suspend fun scrobble(song: Song, startedAtMs: Long, durationMs: Long?, primaryArtistOnly: Boolean): Result<Unit> =
        call(
            "track.scrobble",
            trackParams(song, durationMs, primaryArtistOnly) + ("timestamp" to (startedAtMs / 1000).toString()),
            signedIn = true,
        ).map { }

    private fun trackParams(song: Song, durationMs: Long?, primaryArtistOnly: Boolean) = buildMap {
        put("artist", if (primaryArtistOnly) primaryArtist(song.artist) else song.artist)
        put("track", song.title)
        song.albumName?.takeIf { it.isNotBlank() }?.let { put("album", it) }
        durationMs?.takeIf { it > 0 }?.let { put("duration", (it / 1000).toString()) }
    }

    private suspend fun call(method: String, params: Map<String, String>, signedIn: Boolean = false): Result<JsonObject> =
        withContext(Dispatchers.IO) {
            runCatching {
                if (apiKey.isBlank() || secret.isBlank()) throw IOException("Last.fm API key and secret are not set")
                if (signedIn && sessionKey.isBlank()) throw IOException("Not logged in to Last.fm")
                val all = params + ("method" to method) + ("api_key" to apiKey) +
                    (if (signedIn) mapOf("sk" to sessionKey) else emptyMap())
                val form = FormBody.Builder()
                all.forEach { (k, v) -> form.add(k, v) }
                form.add("api_sig", sign(all)).add("format", "json")
                val request = Request.Builder().url(endpoint.ifBlank { AppSettings.lastfmEndpoint.value }).post(form.build()).build()
                Innertube.http.newCall(request).execute().use { r ->
                    val reply = runCatching { Innertube.json.parseToJsonElement(r.body.string()).jsonObject }.getOrNull()
                    // Last.fm reports failures as {"error": code, "message": ...}, often with HTTP 200.
                    reply?.get("error")?.let {
                        throw IOException(reply["message"]?.jsonPrimitive?.contentOrNull ?: "Last.fm error $it")
                    }
                    if (!r.isSuccessful || reply == null) throw IOException("Last.fm $method: HTTP ${r.code}")
                    reply
                }
            }.onFailure { TrackLog.w("FloroBeat", "Last.fm $method failed: ${it.message}") }
        }

    /** Last.fm's signature: md5 of every parameter as name+value, sorted by name, then the secret. */
    private fun sign(params: Map<String, String>): String {
        val text = params.toSortedMap().entries.joinToString("") { it.key + it.value } + secret
        return MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
