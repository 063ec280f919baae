package com.dorvavik.florobeat.data.stats

import android.content.Context
import com.dorvavik.florobeat.data.TrackLog
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Genres of the artists listened to, looked up on MusicBrainz (its community tags) and kept in
 * a file, so each artist is asked once. Only Replay's genre page reads them.
 */
object ArtistFacts {

    private const val TAG = "FloroBeat"

    private val base: String
        get() = System.getProperty("florobeat.endpoint.musicbrainz", "https://musicbrainz.org").trimEnd('/')

    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = MapSerializer(String.serializer(), ListSerializer(String.serializer()))

    private val _genres = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    /** Genres by lower-case artist name, most tagged first; an empty list when none is known. */
    val genres: StateFlow<Map<String, List<String>>> = _genres.asStateFlow()

    private val _pending = MutableStateFlow<Set<String>>(emptySet())
    /** Artists (lower case) whose lookup is under way; Replay shows "pending" meanwhile. */
    val pending: StateFlow<Set<String>> = _pending.asStateFlow()
    // Asked this session, so a failed lookup is not repeated on every summary.
    private val asked = ConcurrentHashMap.newKeySet<String>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val oneAtATime = Mutex()
    private val client = OkHttpClient()
    private var file: File? = null

    fun init(context: Context) {
        val f = File(context.filesDir, "artist_facts.json")
        file = f
        _genres.value = runCatching { json.decodeFromString(serializer, f.readText()) }.getOrDefault(emptyMap())
    }

    /** The artist's main genre, or null when it is unknown or not looked up yet. */
    fun genreOf(artist: String): String? = _genres.value[key(artist)]?.firstOrNull()

    fun isPending(artist: String): Boolean = key(artist) in _pending.value

    /** Looks up [artist]'s genres in the background unless they are known or were asked. */
    fun request(artist: String) {
        val key = key(artist)
        if (key.isEmpty() || key in _genres.value || !asked.add(key)) return
        _pending.update { it + key }
        scope.launch {
            // MusicBrainz allows about one request a second per client.
            oneAtATime.withLock {
                runCatching { lookUp(artist) }
                    .onSuccess { found -> _genres.update { it + (key to found) }; save() }
                    .onFailure { TrackLog.w(TAG, "Genre lookup for $artist failed: ${it.message}") }
                _pending.update { it - key }
                delay(1_100)
            }
        }
    }

    private fun lookUp(artist: String): List<String> {
        val url = "$base/ws/2/artist".toHttpUrl().newBuilder()
            .addQueryParameter("query", "artist:\"${artist.replace("\"", "")}\"")
            .addQueryParameter("fmt", "json")
            .addQueryParameter("limit", "5")
            .build()
        val request = Request.Builder().url(url).header("User-Agent", "FloroBeat/1.0").build()
        val body = client.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            response.body.string()
        }
        // Only an artist of exactly this name counts; a near match would give a stranger's genre.
        val match = json.parseToJsonElement(body).jsonObject["artists"]?.jsonArray
            ?.map { it.jsonObject }
            ?.firstOrNull { it["name"]?.jsonPrimitive?.content.equals(artist.trim(), ignoreCase = true) }
            ?: return emptyList()
        return match["tags"]?.jsonArray.orEmpty()
            .map { it.jsonObject }
            .sortedByDescending { it["count"]?.jsonPrimitive?.int ?: 0 }
            .mapNotNull { tag -> tag["name"]?.jsonPrimitive?.content?.replaceFirstChar { it.uppercaseChar() } }
    }

    private fun key(artist: String) = artist.trim().lowercase()

    @Synchronized
    private fun save() {
        val f = file ?: return
        runCatching { f.writeText(json.encodeToString(serializer, _genres.value)) }
    }
}
