package com.dorvavik.florobeat.playback

import android.content.Context
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.dorvavik.florobeat.data.TrackLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The disk cache that streamed audio plays through. A track's bytes are kept under its media URI
 * (the video id for streamed tracks), so a replay or a seek back reads them from disk instead of
 * resolving and fetching the stream again.
 */
@OptIn(UnstableApi::class)
object AudioCache {
    private const val MAX_BYTES = 512L * 1024 * 1024

    private var dir: File? = null
    private var cache: SimpleCache? = null
    private var upstream: DataSource.Factory? = null

    fun init(context: Context) {
        val folder = File(context.cacheDir, "audio")
        if (folder == dir) return
        // A new cache folder (another app context, as under a test host) replaces the old cache.
        runCatching { cache?.release() }
        dir = folder
        cache = SimpleCache(folder, LeastRecentlyUsedCacheEvictor(MAX_BYTES), StandaloneDatabaseProvider(context))
    }

    /** Reads through the cache, fetching what it lacks from [upstream]. */
    fun dataSourceFactory(upstream: DataSource.Factory): DataSource.Factory {
        this.upstream = upstream
        val c = cache ?: return upstream
        return CacheDataSource.Factory()
            .setCache(c)
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /** Drops everything cached for the track played from [uri], so the next read fetches afresh. */
    fun discard(uri: Uri) = remove(uri.toString())

    /** Drops one rendition (a stream URL played directly, e.g. a quality upgrade). */
    fun discardRendition(uri: Uri) = remove(uri.toString())

    private fun remove(key: String) {
        runCatching { cache?.removeResource(key) }
            .onFailure { TrackLog.w("FloroBeat", "audio cache: couldn't drop $key: ${it.message}") }
    }

    /** Fetches [length] bytes of [uri] from [position] into the cache ahead of playback. */
    suspend fun warmRange(uri: Uri, position: Long, length: Long) = withContext(Dispatchers.IO) {
        val source = upstream?.let { dataSourceFactory(it).createDataSource() } as? CacheDataSource ?: return@withContext
        runCatching { CacheWriter(source, DataSpec(uri, position, length), null, null).cache() }
            .onFailure { TrackLog.w("FloroBeat", "audio cache: warming $uri failed: ${it.message}") }
    }

    /** Empties the cache (after an app update, whose stream handling may differ). */
    fun clear() {
        val c = cache ?: return
        c.keys.toList().forEach { runCatching { c.removeResource(it) } }
    }
}
