/*
 * Loads a cached translation for a key from a gzip-compressed JSON file in the app cache
 * directory, holding the shared disk mutex so it does not run at the same time as writeCache. It
 * returns null when the file is absent, unreadable, malformed or of a version other than 2.
 */
package com.dorvavik.florobeat.data.lyrics

import android.content.Context

import java.io.File
import java.io.FileInputStream
import java.util.zip.GZIPInputStream

import kotlinx.coroutines.sync.withLock

internal suspend fun readCache(context: Context, key: String): LyricsTranslation.CachedTranslation? =
    LyricsTranslation.diskMutex.withLock {
        val file = File(File(context.cacheDir, "lyrics_translation_v2"), "$key.json.gz")
        if (!file.isFile) return@withLock null
        // Each successful decode refreshes the file's modification time, even if the version check
        // then rejects it, so newest-first ordering treats it as recently used.
        runCatching {
            FileInputStream(file).use { input ->
                GZIPInputStream(input).bufferedReader(Charsets.UTF_8).use { reader ->
                    LyricsTranslation.json.decodeFromString(
                        LyricsTranslation.CachedTranslation.serializer(),
                        reader.readText()
                    )
                }
            }
                .also { file.setLastModified(System.currentTimeMillis()) }
                .takeIf { cached -> cached.version == 2 }
        }.getOrNull()
    }
