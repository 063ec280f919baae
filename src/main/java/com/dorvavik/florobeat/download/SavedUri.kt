/*
 * Looks up the saved record, converts it to a Uri, and returns it only after checking that the
 * file still exists.
 */
package com.dorvavik.florobeat.download

import android.content.Context
import android.net.Uri
import com.dorvavik.florobeat.data.DebugLog

/**
 * Where [videoId] was saved, or null if it isn't - whether that's because it was never downloaded
 * or because its file is gone.
 *
 * Verifies against the file itself rather than trusting the saved record alone; a record whose
 * file is gone is forgotten.
 */
internal suspend fun Downloads.savedUri(context: Context, videoId: String): Uri? {
    // With no record, this returns null before any storage check, so a track that was never
    // downloaded costs only a map lookup.
    val raw = Downloads._saved.value[videoId] ?: return null
    val uri = Downloads.toUri(raw)
    if (DownloadStore.exists(context, uri)) return uri

    // The file is gone. Forget it so the store stops claiming the track is saved.
    DebugLog.d("FloroBeat", "$videoId was downloaded but the file is gone; forgetting it")
    Downloads.forget(videoId)

    return null
}
