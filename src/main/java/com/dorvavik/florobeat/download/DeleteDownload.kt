package com.dorvavik.florobeat.download

import android.content.Context

/**
 * Delete the saved audio file for [videoId] and forget it.
 * Returns whether the file was actually removed.
 */
fun deleteDownload(videoId: String, context: Context): Boolean {
    // With no saved entry for videoId, returns false and leaves the store untouched.
    val uri = Downloads.saved.value[videoId]?.let { Downloads.toUri(it) }
        ?: return false
    val deleted = DownloadStore.delete(context, uri)
    // The record is forgotten even if the file could not be deleted.
    Downloads.forget(videoId)
    return deleted
}
