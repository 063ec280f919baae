package com.dorvavik.florobeat.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.DebugLog
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Decides what [song]'s download fetches; with Wi-Fi only set, a metered network refuses it. */
internal suspend fun Downloads.prepare(context: Context, song: Song): Downloads.Prepared {
    val network = context.getSystemService(ConnectivityManager::class.java)
    check(!AppSettings.wifiOnlyDownloads.value || network?.isActiveNetworkMetered == false) {
        context.getString(R.string.wifi_only_download_refusal)
    }
    return prepareDownload(song, context)
}

/**
 * Fetches the prepared route into a file under the app's storage, writes its tags, moves it to
 * shared storage when export is on, and records it; an existing file is only recorded.
 */
internal suspend fun Downloads.transfer(context: Context, song: Song, prepared: Downloads.Prepared) = withContext(Dispatchers.IO) {
    val id = song.videoId
    val route = prepared.route
    val uri = if (route == null) prepared.existing!! else {
        val dir = DownloadStore.dir(context)
        // A temporary name with the real extension (the tagger reads the format from it), so a
        // partial file is never taken for a download.
        val part = File(dir, ".part-$id.${route.extension}")
        try {
            part.outputStream().use { out ->
                val onProgress = { done: Long, total: Long -> if (total > 0) progress(id, done.toFloat() / total) }
                if (route.source != null) fetchDirectToOutput(route.source, out, onProgress)
                else fetchRoutedDownload(prepared.track, route.stream!!, route.quality, route.extension == "m4a", out, onProgress)
            }
            MediaTagger.write(part, prepared.track, trackArtwork(prepared.track), trackEmbeddable(prepared.track))
            val file = File(dir, DownloadStore.fileNameFor(prepared.track, route.extension))
            if (!part.renameTo(file)) throw IOException("couldn't save ${file.name}")
            (if (AppSettings.exportDownloads.value) DownloadStore.export(context, file) else null) ?: Uri.fromFile(file)
        } finally {
            part.delete()
        }
    }
    val format = route?.extension ?: prepared.existing?.path?.substringAfterLast('.')
    val meta = Downloads.Meta(id, song.title, song.artist, song.thumbnailUrl, song.duration, song.albumName, uri.toString(), format, System.currentTimeMillis() / 1000)
    record({ it + (id to uri.toString()) }) { it + (id to meta) }
    clear(id)
    DebugLog.d("FloroBeat", "downloaded $id to $uri")
}

// Whole percents only, so a fast transfer floods neither the UI nor the notification; a download
// cancelled meanwhile is not brought back.
private fun Downloads.progress(videoId: String, fraction: Float) {
    val before = (_active.value[videoId] as? DownloadState.Running)?.fraction ?: 0f
    if ((fraction * 100).toInt() == (before * 100).toInt()) return
    _active.update { if (videoId in it) it + (videoId to DownloadState.Running(fraction)) else it }
    DownloadSession.running(videoId, fraction)
}
