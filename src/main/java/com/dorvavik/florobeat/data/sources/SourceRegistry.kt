package com.dorvavik.florobeat.data.sources

import android.content.Context
import android.content.SharedPreferences
import com.dorvavik.florobeat.data.TrackLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The configured sources: the built-in YouTube one and the user's addons, in the user's order
 * (their rank among addons), kept in SharedPreferences.
 */
object SourceRegistry {
    private val YOUTUBE = SourceConfig("youtube", SourceKind.YOUTUBE, "YouTube Music")

    private val _configs = MutableStateFlow(listOf(YOUTUBE))
    val configs: StateFlow<List<SourceConfig>> = _configs.asStateFlow()

    private var prefs: SharedPreferences? = null
    private val sources = ConcurrentHashMap<SourceConfig, MusicSource>()

    fun init(context: Context) {
        val stored = context.getSharedPreferences("sources", Context.MODE_PRIVATE)
        prefs = stored
        // An unreadable list starts over with YouTube alone rather than failing start-up.
        val addons = runCatching {
            val array = JSONArray(stored.getString("addons", "[]"))
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                SourceConfig(o.getString("id"), SourceKind.ADDON, o.getString("name"), o.getString("url"))
            }
        }.getOrElse { emptyList() }
        _configs.value = listOf(YOUTUBE) + addons
    }

    /** The sources to ask, best rank first. */
    fun active(): List<MusicSource> =
        configs.value.sortedBy { it.kind.rank }.map { c ->
            sources.getOrPut(c) { if (c.kind == SourceKind.YOUTUBE) YouTubeSource(c) else AddonSource(c) }
        }

    /**
     * Reads the manifest at [url] into an addon config; [existing] keeps its id when the user edits
     * one. Nothing is stored until [save].
     */
    suspend fun identify(url: String, existing: SourceConfig?): Result<SourceConfig> = runCatching {
        require(url.startsWith("http://") || url.startsWith("https://")) { "Not an http(s) URL: $url" }
        val name = AddonSource.readManifest(url).getString("name")
        SourceConfig(existing?.id ?: UUID.randomUUID().toString(), SourceKind.ADDON, name, url)
    }

    /** Loads a config not yet saved in a module of its own and asks it for its health. */
    suspend fun probeCandidate(config: SourceConfig): SourceHealth {
        val probe = AddonSource(config, moduleId = "probe-${config.id}")
        try {
            return probe.health()
        } finally {
            probe.unload()
        }
    }

    /** Adds [config] as the lowest-ranked addon, or replaces the one with its id in place. */
    fun save(config: SourceConfig) {
        _configs.update { list ->
            val i = list.indexOfFirst { it.id == config.id }
            if (i < 0) list + config else list.toMutableList().also { it[i] = config }
        }
        forget(config.id)
        persist()
        TrackLog.i("FloroBeat", "source saved: ${config.name}")
    }

    /** Takes the addons' new order (the page's drag result); YouTube keeps its place. */
    fun reorder(addons: List<SourceConfig>) {
        _configs.update { list -> list.filter { it.kind != SourceKind.ADDON } + addons.filter { it in list } }
        persist()
    }

    fun remove(id: String) {
        _configs.update { list -> list.filter { it.id != id || it.kind != SourceKind.ADDON } }
        forget(id)
        persist()
    }

    /**
     * Splits a source track key, "src:<configId>" or "src:<configId>:<trackId>", into the config id
     * and the source's own track id; null for any other media id (a YouTube video id).
     */
    fun parseTrackKey(key: String): Pair<String, String?>? {
        if (!key.startsWith("src:")) return null
        val rest = key.removePrefix("src:")
        val configId = rest.substringBefore(':')
        if (configId.isEmpty()) return null
        return configId to rest.substringAfter(':', "").ifEmpty { null }
    }

    // A changed or removed addon's engines and source object go, so the next use reloads it.
    private fun forget(id: String) {
        sources.keys.filter { it.id == id }.forEach { c -> (sources.remove(c) as? AddonSource)?.unload() }
    }

    private fun persist() {
        val array = JSONArray()
        configs.value.filter { it.kind == SourceKind.ADDON }.forEach {
            array.put(JSONObject().put("id", it.id).put("name", it.name).put("url", it.url))
        }
        prefs?.edit()?.putString("addons", array.toString())?.apply()
    }
}
