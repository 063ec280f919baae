package com.dorvavik.florobeat.download

import android.content.Context
import android.net.Uri
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.DebugLog
import com.dorvavik.florobeat.data.innertube.StreamResolver
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.DownloadQuality
import com.dorvavik.florobeat.data.sources.SourceStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The downloads: which tracks are saved (video id to file URI, with the metadata the downloads
 * list shows), the downloaded collections, and the downloads in flight with their state.
 * Records live in one JSON file; the audio files themselves are kept by [DownloadStore].
 */
object Downloads {
    /** Lossless containers, in the order an existing file of a track is looked for. */
    val LOSSLESS_EXTENSIONS = listOf("flac", "wav")

    /** Browse ids of downloaded collections' detail pages. */
    const val COLLECTION_PREFIX = "local:download:"

    // Another source gets this long to offer a better copy; YouTube's is there to fall back on.
    private const val SOURCE_LOOKUP_MS = 20_000L

    /** What the downloads list shows of a saved track; [uri] is its file. */
    @Serializable
    data class Meta(
        val videoId: String,
        val title: String,
        val artist: String,
        val thumbnailUrl: String? = null,
        val durationText: String? = null,
        val albumName: String? = null,
        val uri: String,
        val downloadFormat: String? = null,
        val dateAddedSeconds: Long? = null,
    )

    /** How a track's bytes are fetched: another source's [source] stream, else YouTube's [stream]. */
    data class Route(
        val extension: String,
        val describe: String,
        val quality: DownloadQuality,
        val source: SourceStream? = null,
        val stream: StreamResolver.Stream? = null,
    )

    /** What prepare decided for [track]: a file already on the device ([existing]) or a [route]. */
    data class Prepared(val videoId: String, val track: Song, val route: Route?, val existing: Uri?)

    @Serializable
    private data class Records(
        val saved: Map<String, String> = emptyMap(),
        val meta: Map<String, Meta> = emptyMap(),
        val collections: List<SavedCollection> = emptyList(),
    )

    private val json = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<String, Job>()
    // One transfer at a time; the others wait as Queued.
    private val turn = Semaphore(1)
    private var file: File? = null
    internal var context: Context? = null

    internal val _active = MutableStateFlow<Map<String, DownloadState>>(emptyMap())
    val active: StateFlow<Map<String, DownloadState>> = _active.asStateFlow()

    internal val _saved = MutableStateFlow<Map<String, String>>(emptyMap())
    val saved: StateFlow<Map<String, String>> = _saved.asStateFlow()

    private val _savedMetadata = MutableStateFlow<Map<String, Meta>>(emptyMap())
    val savedMetadata: StateFlow<Map<String, Meta>> = _savedMetadata.asStateFlow()

    private val _collections = MutableStateFlow<List<SavedCollection>>(emptyList())
    /** The downloaded collections, A to Z. */
    val collections: StateFlow<List<SavedCollection>> = _collections.asStateFlow()

    fun init(context: Context) {
        this.context = context.applicationContext
        val f = File(context.filesDir, "downloads.json").also { file = it }
        // A missing or unreadable file starts with no records.
        val records = runCatching { json.decodeFromString<Records>(f.readText()) }.getOrNull() ?: Records()
        _saved.value = records.saved
        _savedMetadata.value = records.meta
        _collections.value = records.collections
    }

    private fun save() {
        val f = file ?: return
        runCatching { f.writeText(json.encodeToString(Records.serializer(), Records(_saved.value, _savedMetadata.value, _collections.value))) }
            .onFailure { DebugLog.w("FloroBeat", "downloads not saved: ${it.message}", it) }
    }

    /** Changes the saved map and the metadata together and writes them. */
    @Synchronized
    fun record(saved: (Map<String, String>) -> Map<String, String>, metadata: (Map<String, Meta>) -> Map<String, Meta>) {
        _saved.value = saved(_saved.value)
        _savedMetadata.value = metadata(_savedMetadata.value)
        save()
    }

    /** Drops [videoId]'s record; its file, if any, is left alone. */
    fun forget(videoId: String) = record({ it - videoId }) { it - videoId }

    /** Saves [song] for offline play; a song already queued or downloading is left as it is. */
    fun download(context: Context, song: Song) {
        val id = song.videoId
        val state = _active.value[id]
        if (state != null && state !is DownloadState.Failed) return
        _active.update { it + (id to DownloadState.Queued) }
        val job = scope.launch { turn.withPermit { runDownload(song, context.applicationContext) } }
        jobs[id] = job
        job.invokeOnCompletion { jobs.remove(id, job) }
    }

    /** Records [title]'s tracks as a downloaded collection under [id] and downloads each of them. */
    fun downloadCollection(context: Context, id: String, title: String, thumbnailUrl: String?, songs: List<Song>) {
        synchronized(this) {
            _collections.value = (_collections.value.filter { it.id != id } + SavedCollection(id, title, thumbnailUrl, songs.map { it.videoId }))
                .sortedWith(SavedCollectionTitleComparator())
            save()
        }
        songs.filter { it.videoId !in _saved.value }.forEach { download(context, it) }
    }

    /** Stops [videoId]'s download, queued or running; its partial file goes with it. */
    fun cancel(videoId: String) {
        jobs.remove(videoId)?.cancel()
        clear(videoId)
    }

    /** Drops [videoId]'s entry from the downloads in flight and its notification. */
    fun clear(videoId: String) {
        _active.update { it - videoId }
        DownloadSession.done(videoId)
    }

    fun fail(videoId: String, reason: String) {
        _active.update { it + (videoId to DownloadState.Failed(reason)) }
        DownloadSession.done(videoId)
    }

    fun dismissFailure(videoId: String) = _active.update { if (it[videoId] is DownloadState.Failed) it - videoId else it }

    /** A failure in words the listener can act on. */
    fun friendly(e: Throwable): String {
        val c = context
        return when {
            // The resolver's and prepare's messages are already meant for the listener.
            e is IllegalStateException && e.message != null -> e.message!!
            e is IOException && c != null -> c.getString(R.string.no_internet_connection)
            else -> e.message ?: c?.getString(R.string.something_went_wrong) ?: e.javaClass.simpleName
        }
    }

    /** Deletes [videoId]'s file and record; whether a file was removed. */
    suspend fun delete(context: Context, videoId: String): Boolean = withContext(Dispatchers.IO) { deleteDownload(videoId, context) }

    /** Deletes collection [id]: its record, and the files of its tracks that no other collection holds. */
    suspend fun deleteCollection(context: Context, id: String) {
        val gone = synchronized(this) {
            val all = _collections.value
            _collections.value = all.filter { it.id != id }
            save()
            val kept = _collections.value.flatMap { it.videoIds }.toSet()
            all.firstOrNull { it.id == id }?.videoIds.orEmpty().filter { it !in kept }
        }
        gone.forEach { delete(context, it) }
    }

    /** The saved tracks whose files are still there, newest first. */
    suspend fun getDownloadedSongs(context: Context): List<Song> = withContext(Dispatchers.IO) {
        collectDownloadedSongs(context).sortedByDescending { it.addedDateSeconds ?: 0L }
    }

    /** The downloaded collections with their tracks on the device, A to Z. */
    suspend fun downloadedCollections(context: Context): List<DownloadedCollection> {
        val songs = getDownloadedSongs(context).associateBy { it.videoId }
        return _collections.value.map { c -> DownloadedCollection(c.id, c.title, c.thumbnailUrl, c.videoIds.mapNotNull(songs::get)) }
            .sortedWith(DownloadedCollectionTitleComparator())
    }

    /** The collection record a detail page's [browseId] stands for, or null. */
    fun recordIdOf(browseId: String): String? =
        browseId.removePrefix(COLLECTION_PREFIX).takeIf { id -> browseId.startsWith(COLLECTION_PREFIX) && _collections.value.any { it.id == id } }

    /** A saved URI string (content://, file:// or a bare path) as a Uri. */
    fun toUri(raw: String): Uri = if (raw.startsWith("/")) Uri.fromFile(File(raw)) else Uri.parse(raw)

    /**
     * Where [track]'s bytes come from at [quality]: a better copy from another source when one
     * answers in time, else YouTube's AAC under the quality's bitrate cap.
     */
    suspend fun routeFor(track: Song, quality: DownloadQuality): Route {
        val timedOut = Ref.BooleanRef().apply { element = true }
        val source = withTimeoutOrNull(SOURCE_LOOKUP_MS) { fetchDownloadStream(track, quality, timedOut) }
        if (timedOut.element) DebugLog.w("FloroBeat", "source lookup for ${track.videoId} timed out; taking YouTube's copy")
        if (source != null) {
            val ext = when (val codec = source.format.codec?.lowercase()) {
                "flac", "x-flac" -> "flac"
                "mp3", "mpeg" -> "mp3"
                "aac", "alac", "mp4a" -> "m4a"
                null -> source.url.substringBefore('?').substringAfterLast('.', "audio")
                else -> codec
            }
            return Route(ext, source.format.summary, quality, source = source)
        }
        // AAC in MP4 rather than Opus in WebM: MP4 carries the tags, cover and lyrics.
        val stream = StreamResolver.forDownload(track.videoId, quality.maxKbps, requireM4a = true)
        return Route("m4a", "YouTube AAC ${stream.kbps} kbps", quality, stream = stream)
    }
}
