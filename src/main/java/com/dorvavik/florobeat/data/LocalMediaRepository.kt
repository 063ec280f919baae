package com.dorvavik.florobeat.data

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import com.dorvavik.florobeat.data.model.Song

/** The device's own audio, read from its MediaStore. */
object LocalMediaRepository {
    /** Audio needs its own permission from Android 13; before that, storage reading covers it. */
    val storagePermission: String =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE

    fun hasStoragePermission(context: Context): Boolean =
        context.checkSelfPermission(storagePermission) == PackageManager.PERMISSION_GRANTED

    /** Every music file on the device, newest first; the id is the file's MediaStore row. */
    fun getLocalMusic(context: Context): List<Song> {
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val columns = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATE_MODIFIED,
        )
        val songs = mutableListOf<Song>()
        context.contentResolver.query(uri, columns, "${MediaStore.Audio.Media.IS_MUSIC} != 0", null, "${MediaStore.Audio.Media.DATE_ADDED} DESC")?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val seconds = c.getLong(5) / 1000
                songs += Song(
                    videoId = "local:$id",
                    title = c.getString(1).orEmpty(),
                    // The store's placeholder for a missing tag reads as no artist.
                    artist = c.getString(2)?.takeUnless { it == MediaStore.UNKNOWN_STRING }.orEmpty(),
                    thumbnailUrl = ContentUris.withAppendedId(ALBUM_ART, c.getLong(4)).toString(),
                    duration = if (seconds > 0) "%d:%02d".format(seconds / 60, seconds % 60) else null,
                    albumName = c.getString(3),
                    localUri = ContentUris.withAppendedId(uri, id).toString(),
                    addedDateSeconds = c.getLong(6),
                    storageDateSeconds = c.getLong(7),
                )
            }
        }
        return songs
    }

    /** Deletes the songs' files; returns how many went. */
    fun delete(context: Context, songs: List<Song>): Int = songs.sumOf { s ->
        s.localUri?.let { runCatching { context.contentResolver.delete(android.net.Uri.parse(it), null, null) }.getOrNull() } ?: 0
    }

    private val ALBUM_ART = android.net.Uri.parse("content://media/external/audio/albumart")
}
