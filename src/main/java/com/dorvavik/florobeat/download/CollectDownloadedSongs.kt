package com.dorvavik.florobeat.download

import android.content.Context
import com.dorvavik.florobeat.data.model.Song
import java.io.File

/**
 * Every saved track whose audio file still exists. Records whose file is gone
 * are forgotten here.
 */
fun collectDownloadedSongs(context: Context): List<Song> {
    val metadata = Downloads.savedMetadata.value
    val songs = mutableListOf<Song>()
    val seen = mutableSetOf<String>()
    // Keyed by URI rather than video id, so the write-back below fills every record that shares
    // that file.
    val datesToBackfill = mutableMapOf<String, Long>()
    for ((videoId, meta) in metadata) {
        val uri = Downloads.toUri(meta.uri)
        if (DownloadStore.exists(context, uri)) {
            // Skip duplicates: only add each downloaded URI once
            if (seen.add(meta.uri)) {
                // Modification time of a file:// download, if known
                val mtimeMs = uri.takeIf { it.scheme == "file" }?.path?.let { path ->
                    File(path).lastModified().takeIf { it > 0L }
                }
                val (displayDateSeconds, storageDateSeconds) = resolvedDownloadDates(
                    meta.dateAddedSeconds,
                    mtimeMs,
                )
                // Backfill the record so the sort key and display agree across reloads
                if (meta.dateAddedSeconds == null && displayDateSeconds != null) {
                    datesToBackfill[meta.uri] = displayDateSeconds
                }
                songs += Song(
                    videoId = meta.videoId,
                    title = meta.title,
                    artist = meta.artist,
                    thumbnailUrl = meta.thumbnailUrl,
                    duration = meta.durationText,
                    albumName = meta.albumName,
                    localUri = meta.uri,
                    audioFormat = meta.downloadFormat,
                    addedDateSeconds = displayDateSeconds,
                    storageDateSeconds = storageDateSeconds,
                )
            }
        } else {
            Downloads.forget(videoId)
        }
    }
    if (datesToBackfill.isNotEmpty()) {
        Downloads.record({ it }) { metaMap ->
            metaMap.mapValues { (_, meta) ->
                val backfillSeconds = datesToBackfill[meta.uri]
                // Re-checks for a missing date so a record that already has one is left unchanged.
                if (meta.dateAddedSeconds == null && backfillSeconds != null) {
                    meta.copy(dateAddedSeconds = backfillSeconds)
                } else {
                    meta
                }
            }
        }
    }
    // Order follows the metadata map's iteration; no sorting happens here.
    return songs
}
