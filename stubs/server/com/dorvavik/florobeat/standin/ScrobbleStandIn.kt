// Stand-ins for Last.fm's API (/2.0/: auth.getMobileSession, track.updateNowPlaying,
// track.scrobble, each checked against its api_sig), ListenBrainz's /1/submit-listens (checking the
// user token) and SponsorBlock's /api/skipSegments (segments of the catalogue's songs).
package com.dorvavik.florobeat.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveParameters
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

object ScrobbleStandIn {
    /** The one registered Last.fm app and account, and the one ListenBrainz user. */
    const val LASTFM_API_KEY = "standin-lastfm-api-key"
    const val LASTFM_SECRET = "standin-lastfm-secret"
    const val LASTFM_USER = "harbourlistener"
    const val LASTFM_PASSWORD = "tide-line-196"
    const val LISTENBRAINZ_TOKEN = "standin-listenbrainz-token"

    /** A now-playing or a scrobble as Last.fm recorded it. */
    data class Play(val user: String, val artist: String, val track: String, val album: String?, val timestamp: Long?)

    /** Session keys handed out, with their user. */
    private val sessions = ConcurrentHashMap<String, String>()
    val nowPlaying = CopyOnWriteArrayList<Play>()
    val scrobbles = CopyOnWriteArrayList<Play>()
    /** ListenBrainz submissions: listen type and one payload entry each. */
    val listens = CopyOnWriteArrayList<Pair<String, JsonObject>>()

    fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Last.fm's error reply: {"error": code, "message": text}. */
    private fun lastfmError(code: Int, message: String) = j("error" to code, "message" to message)

    fun lastfm(p: Map<String, String>): Pair<HttpStatusCode, JsonObject> {
        if (p["api_key"] != LASTFM_API_KEY) return HttpStatusCode.Forbidden to lastfmError(10, "Invalid API key - You must be granted a valid key by last.fm")
        val signed = p.filterKeys { it != "api_sig" && it != "format" && it != "callback" }.toSortedMap()
        if (p["api_sig"] != md5(signed.entries.joinToString("") { it.key + it.value } + LASTFM_SECRET)) {
            return HttpStatusCode.Forbidden to lastfmError(13, "Invalid method signature supplied")
        }
        val method = p["method"].orEmpty()
        if (method == "auth.getMobileSession") {
            if (!p["username"].equals(LASTFM_USER, ignoreCase = true) || p["password"] != LASTFM_PASSWORD) {
                return HttpStatusCode.Forbidden to lastfmError(4, "Authentication Failed - You do not have permissions to access the service")
            }
            val key = UUID.randomUUID().toString().replace("-", "")
            sessions[key] = LASTFM_USER
            return HttpStatusCode.OK to j("session" to j("name" to LASTFM_USER, "key" to key, "subscriber" to 0))
        }
        if (method != "track.updateNowPlaying" && method != "track.scrobble") {
            return HttpStatusCode.BadRequest to lastfmError(3, "Invalid Method - No method with that name in this package")
        }
        val user = sessions[p["sk"]] ?: return HttpStatusCode.Forbidden to lastfmError(9, "Invalid session key - Please re-authenticate")
        val artist = p["artist"]
        val track = p["track"]
        if (artist.isNullOrBlank() || track.isNullOrBlank()) return HttpStatusCode.BadRequest to lastfmError(6, "Invalid parameters - Your request is missing a required parameter")
        return if (method == "track.scrobble") {
            // Only the single-track form is read here. Last.fm's track.scrobble also takes indexed
            // batches (artist[0], track[0], timestamp[0] and so on, up to 50), which this stub
            // turns away as a missing parameter.
            val ts = p["timestamp"]?.toLongOrNull() ?: return HttpStatusCode.BadRequest to lastfmError(6, "Invalid parameters - Your request is missing a required parameter")
            scrobbles += Play(user, artist, track, p["album"], ts)
            // The reply is always one accepted scrobble and nothing else. Last.fm also echoes each
            // scrobble's artist, track and album with any corrections it made.
            HttpStatusCode.OK to j("scrobbles" to j("@attr" to j("accepted" to 1, "ignored" to 0)))
        } else {
            nowPlaying += Play(user, artist, track, p["album"], null)
            HttpStatusCode.OK to j("nowplaying" to j("artist" to j("#text" to artist), "track" to j("#text" to track)))
        }
    }

    fun listenBrainz(authorization: String?, body: String): Pair<HttpStatusCode, JsonObject> {
        if (authorization?.removePrefix("Token ")?.trim() != LISTENBRAINZ_TOKEN) {
            return HttpStatusCode.Unauthorized to j("code" to 401, "error" to "Invalid authorization token.")
        }
        val json = runCatching { Json.parseToJsonElement(body) as JsonObject }.getOrNull()
        val type = json.str("listen_type")
        val payload = (json.at("payload") as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
        val bad = when {
            type !in setOf("single", "playing_now", "import") -> "JSON document must contain listen_type"
            payload.isEmpty() -> "JSON document must contain payload"
            // This stub puts no upper limit on the number of listens in an import, while
            // ListenBrainz refuses a request carrying more than 1000.
            type != "import" && payload.size > 1 -> "JSON document should contain exactly one listen"
            payload.any { it.str("track_metadata", "artist_name").isNullOrBlank() || it.str("track_metadata", "track_name").isNullOrBlank() } ->
                "JSON document does not contain required fields artist_name and track_name"
            type == "playing_now" && payload.any { it["listened_at"] != null } -> "JSON document must not contain listened_at while submitting playing_now."
            type != "playing_now" && payload.any { it.str("listened_at")?.toLongOrNull() == null } -> "JSON document must contain listened_at"
            else -> null
        }
        if (bad != null) return HttpStatusCode.BadRequest to j("code" to 400, "error" to bad)
        payload.forEach { listens += type!! to it }
        return HttpStatusCode.OK to j("status" to "ok")
    }

    /**
     * SponsorBlock's segments of a catalogue song, placed in the tone the media stand-in serves:
     * each music video opens with a non-music intro (its first fifth) and ends on credits (its
     * last tenth). Other videos have none (404).
     */
    fun sponsorBlock(catalog: Catalog, videoId: String?, categories: List<String>?): JsonArray? {
        val track = videoId?.let(catalog::song) ?: return null
        val length = MediaStandIn.SECONDS.toDouble()
        val all = listOf("music_offtopic" to (0.0 to length / 5), "outro" to (length * 0.9 to length))
        val wanted = all.filter { it.first in (categories ?: listOf("sponsor")) }
        if (wanted.isEmpty()) return null
        return JsonArray(wanted.map { (category, span) ->
            j(
                "segment" to listOf(span.first, span.second), "UUID" to md5(track.id + category), "category" to category,
                "actionType" to "skip", "videoDuration" to length, "locked" to 0, "votes" to 3,
            )
        })
    }
}

/** Routes of the stand-ins above. */
fun Route.scrobbleStandIns(catalog: Catalog) {
    post("/2.0/") {
        val params = call.receiveParameters().entries().associate { it.key to it.value.first() }
        val (status, reply) = ScrobbleStandIn.lastfm(params)
        call.respondText(reply.toString(), ContentType.Application.Json, status)
    }
    post("/1/submit-listens") {
        val (status, reply) = ScrobbleStandIn.listenBrainz(call.request.headers["Authorization"], call.receiveText())
        call.respondText(reply.toString(), ContentType.Application.Json, status)
    }
    get("/api/skipSegments") {
        val q = call.request.queryParameters
        // Only the JSON-array categories parameter is read. SponsorBlock also accepts repeated
        // category parameters and an actionTypes filter, which this stub ignores.
        val categories = q["categories"]?.let { runCatching { Json.parseToJsonElement(it).strs }.getOrNull() }
        val segments = ScrobbleStandIn.sponsorBlock(catalog, q["videoID"], categories)
        if (segments == null) call.respondText("Not Found", status = HttpStatusCode.NotFound)
        else call.respondText(segments.toString(), ContentType.Application.Json)
    }
}
