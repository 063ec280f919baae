/*
 * Stores a translation as gzip-compressed JSON under the shared disk mutex, writing a temporary
 * file first and then moving it to the final name.
 */
package com.dorvavik.florobeat.data.lyrics

import android.content.Context

import java.io.File
import java.io.FileOutputStream
import java.util.zip.GZIPOutputStream

import kotlinx.coroutines.sync.withLock

internal suspend fun writeCache(context: Context, key: String, translation: LyricsTranslation.CachedTranslation) {
    LyricsTranslation.diskMutex.withLock {
        val directory = File(context.cacheDir, "lyrics_translation_v2")
        // If the cache directory cannot be created, the write is skipped without an error.
        if (!directory.exists() && !directory.mkdirs()) return@withLock
        val destination = File(directory, "$key.json.gz")
        val temporary = File(directory, "$key.tmp")
        // Any failure, including one in trimming, is swallowed and the temporary file is deleted.
        runCatching {
            GZIPOutputStream(FileOutputStream(temporary)).bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(
                    LyricsTranslation.json.encodeToString(LyricsTranslation.CachedTranslation.serializer(), translation)
                )
            }
            // Move the finished file into place, copying when a rename is not possible.
            if (!temporary.renameTo(destination)) {
                temporary.copyTo(destination, overwrite = true)
                temporary.delete()
            }
            // Trimming runs only after a successful write and still holds the lock.
            LyricsTranslation.trimCache(directory)
        }.onFailure { temporary.delete() }
    }
}
