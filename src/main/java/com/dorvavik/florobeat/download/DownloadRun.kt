/*
 * Drives one download: publishes a zero-progress running entry, then calls prepare and transfer in
 * that order, retitling the session from the prepared track between them.
 */
package com.dorvavik.florobeat.download

import android.content.Context
import com.dorvavik.florobeat.data.DebugLog
import com.dorvavik.florobeat.data.model.Song
import java.util.concurrent.CancellationException

/**
 * Runs one download of [song]: marks it running, resolves the track, and transfers the bytes.
 * Cancellation clears the entry and is rethrown; any other failure is logged and recorded
 * against the video id.
 */
internal suspend fun Downloads.runDownload(song: Song, context: Context) {
    val videoId = song.videoId
    var token = Downloads._active.value
    // Retries on a lost compare-and-set, so entries that other downloads write to the map at the
    // same time are kept.
    while (true) {
        val newMap = token + (videoId to (DownloadState.Running(0f)))
        if (Downloads._active.compareAndSet(token, newMap)) break
        token = Downloads._active.value
    }
    DownloadSession.running(videoId, 0f)
    try {
        val prepared = prepare(context, song)
        DownloadSession.retitle(videoId, prepared.track)

        transfer(context, song, prepared)
    } catch (c: CancellationException) {
        Downloads.clear(videoId)
        throw c
    } catch (e: Exception) {
        DebugLog.w("FloroBeat", "download failed for $videoId: ${e.message}", e)
        Downloads.fail(videoId, Downloads.friendly(e))
    }
}
