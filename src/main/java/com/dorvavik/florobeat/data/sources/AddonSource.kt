/*
 * Runs a user-added source as a JavaScript module inside QuickJsExecutor, registered under
 * moduleId. The search, stream and health calls all go through call. On first use, call reads the
 * manifest, resolves the module URL against the manifest URL, fetches the code and loads it. The
 * module's JSON text replies are then parsed into Song lists, SourceStream values or a health
 * result. After unload, the next call loads the module again. readManifest can be used without an
 * instance.
 */
package com.dorvavik.florobeat.data.sources

import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.sources.module.QuickJsExecutor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A user-added source: a JavaScript module named by the manifest at [SourceConfig.url]. The module
 * exports `search(query, limit, waitForAll)` (a JSON array of tracks), `stream(id, quality)` (a
 * JSON stream, or nothing) and `health()`; quality is "lossless", "best" or a kbps cap.
 */
class AddonSource(private val config: SourceConfig, private val moduleId: String = config.id) : MusicSource {
    override val kind get() = SourceKind.ADDON
    override val configId get() = config.id
    override val displayName get() = config.name

    /**
     * Covers only the loaded check and the load, so concurrent first calls load the module once.
     * The export call itself runs outside the lock.
     */
    private val loading = Mutex()

    /** The name the addon's manifest gives now. */
    suspend fun manifestName(): String = readManifest(config.url).getString("name")

    override suspend fun search(query: String, limit: Int, waitForAll: Boolean): List<Song> {
        // A blank reply counts as no tracks.
        val array = JSONArray(call("search", query, limit.toString(), waitForAll.toString()).ifBlank { "[]" })
        return (0 until array.length()).map { i ->
            val t = array.getJSONObject(i)
            // The duration is given in seconds and shown as m:ss, so 245 becomes "4:05". A missing
            // or negative duration gives null, and an empty album or artwork gives null.
            Song(
                videoId = t.getString("id"),
                title = t.getString("title"),
                artist = t.optString("artist"),
                albumName = t.optString("album").ifEmpty { null },
                thumbnailUrl = t.optString("artwork").ifEmpty { null },
                duration = t.optInt("duration", -1).takeIf { it >= 0 }?.let { "%d:%02d".format(it / 60, it % 60) },
                sourceQuality = t.optString("quality").ifEmpty { null },
            )
        }
    }

    override suspend fun stream(trackId: String, request: StreamRequest): SourceStream? {
        // Capped(128) is passed to the module as "128".
        val quality = when (request) {
            StreamRequest.Lossless -> "lossless"
            StreamRequest.Best -> "best"
            is StreamRequest.Capped -> request.maxKbps.toString()
        }
        val text = call("stream", trackId, quality)
        // A blank reply means the module has no stream for this track.
        if (text.isBlank()) return null
        val s = JSONObject(text)
        // Zero or absent numbers become null, meaning unknown. lossless stays null when its key is
        // absent, so unknown differs from false.
        val format = StreamFormat(
            codec = s.optString("codec").ifEmpty { null },
            bitrateKbps = s.optInt("bitrate", 0).takeIf { it > 0 },
            sampleRateHz = s.optInt("sampleRate", 0).takeIf { it > 0 },
            bitDepth = s.optInt("bitDepth", 0).takeIf { it > 0 },
            isLossless = if (s.has("lossless")) s.getBoolean("lossless") else null,
            isDolbyAtmos = s.optBoolean("atmos"),
        )
        // Absent headers give an empty map.
        val headers = s.optJSONObject("headers")?.let { h -> h.keys().asSequence().associateWith { h.getString(it) } }.orEmpty()
        // belowRequest is true when a Lossless request gets a stream that is not declared
        // lossless, including one whose lossless flag is unknown.
        return SourceStream(
            url = QuickJsExecutor.resolveUrl(s.getString("url"), config.url),
            format = format,
            headers = headers,
            belowRequest = request == StreamRequest.Lossless && format.isLossless != true,
            durationSec = s.optInt("duration", 0).takeIf { it > 0 },
            sourceConfigId = config.id,
        )
    }

    override suspend fun health(): SourceHealth {
        val start = System.currentTimeMillis()
        // The latency also includes the module load when the module is not loaded yet. Any failure
        // becomes Unreachable.
        return runCatching { call("health") }.fold(
            { SourceHealth.Healthy(System.currentTimeMillis() - start) },
            { SourceHealth.Unreachable(it.message ?: it.javaClass.simpleName) },
        )
    }

    /** Drops the loaded module, so the next call reads it again. */
    fun unload() = QuickJsExecutor.unload(moduleId)

    private suspend fun call(function: String, vararg args: String): String {
        loading.withLock {
            if (!QuickJsExecutor.isLoaded(moduleId)) {
                val manifest = readManifest(config.url)
                val moduleUrl = QuickJsExecutor.resolveUrl(manifest.getString("module"), config.url)
                val code = fetchText(moduleUrl)
                // If the load fails, the lock is released by the exception and the module stays
                // unloaded, so the next call tries again.
                QuickJsExecutor.loadModule(moduleId, code, config.url).getOrThrow()
            }
        }
        return QuickJsExecutor.callExport(moduleId, function, args.toList()).getOrThrow()
    }

    companion object {
        /** The manifest at [url]; it must name the addon and its module. */
        suspend fun readManifest(url: String): JSONObject {
            // A body that is not JSON is reported as no manifest. HTTP and network errors pass
            // through unchanged.
            val manifest = runCatching { JSONObject(fetchText(url)) }
                .getOrElse { e -> throw if (e is org.json.JSONException) IllegalArgumentException("No addon manifest at $url") else e }
            require(manifest.optString("name").isNotBlank() && manifest.optString("module").isNotBlank()) {
                "The manifest at $url names no addon module"
            }
            return manifest
        }

        private suspend fun fetchText(url: String): String = withContext(Dispatchers.IO) {
            val (status, body) = QuickJsExecutor.fetchUrlSync(url, "GET", "", null)
            // Any status outside 2xx throws with the status and the URL.
            check(status in 200..299) { "HTTP $status from $url" }
            body
        }
    }
}
