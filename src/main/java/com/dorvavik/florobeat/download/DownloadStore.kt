package com.dorvavik.florobeat.download

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.dorvavik.florobeat.data.DebugLog
import com.dorvavik.florobeat.data.model.Song
import java.io.File

/**
 * The downloaded files: kept in the app's music folder, or in the shared Music/FloroBeat folder
 * when exported, and addressed by file:// or content:// URIs.
 */
object DownloadStore {
    fun dir(context: Context): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: context.filesDir, "FloroBeat").apply { mkdirs() }

    /** "Artist - Title [videoId].ext", without characters file systems refuse. */
    fun fileNameFor(track: Song, extension: String): String =
        "${track.artist} - ${track.title} [${track.videoId}]".replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_").take(150) + ".$extension"

    /** The file named [name] in the app's folder, if it holds anything. */
    fun existing(context: Context, name: String): Uri? = File(dir(context), name).takeIf { it.length() > 0 }?.let(Uri::fromFile)

    fun exists(context: Context, uri: Uri): Boolean =
        if (uri.scheme == "file") File(uri.path.orEmpty()).exists()
        else runCatching { context.contentResolver.openFileDescriptor(uri, "r")?.use { true } }.getOrNull() == true

    /** Removes the file at [uri]; whether it is gone now. */
    fun delete(context: Context, uri: Uri): Boolean =
        if (uri.scheme == "file") File(uri.path.orEmpty()).let { it.delete() || !it.exists() }
        else runCatching { context.contentResolver.delete(uri, null, null) > 0 }.getOrDefault(false)

    /** Moves [file] to the shared Music/FloroBeat folder; null (and the file kept) when that fails. */
    fun export(context: Context, file: File): Uri? = runCatching {
        val uri = if (Build.VERSION.SDK_INT < 29) {
            // Before scoped storage the shared folder is a plain path (with the storage permission).
            val out = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "FloroBeat/${file.name}")
            out.parentFile?.mkdirs()
            file.copyTo(out, overwrite = true)
            Uri.fromFile(out)
        } else {
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, file.name)
                put(MediaStore.Audio.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MUSIC}/FloroBeat")
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)!!
            resolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
            uri
        }
        file.delete()
        uri
    }.onFailure { DebugLog.w("FloroBeat", "export of ${file.name} failed: ${it.message}") }.getOrNull()
}
