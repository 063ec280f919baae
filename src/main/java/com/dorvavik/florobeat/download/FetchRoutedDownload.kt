/*
 * Passes an Innertube stream download for a track straight to Downloader.fetch, with the video id,
 * the quality's maxKbps cap, the M4A requirement, the output stream and the progress callback.
 */
package com.dorvavik.florobeat.download

import com.dorvavik.florobeat.data.innertube.StreamResolver
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.DownloadQuality
import java.io.OutputStream

/** Download Innertube [stream] for [track] into [output], using [quality]'s kbps limit. */
internal suspend fun fetchRoutedDownload(
    track: Song,
    stream: StreamResolver.Stream,
    quality: DownloadQuality,
    requireM4a: Boolean,
    output: OutputStream,
    onProgress: (downloaded: Long, contentLength: Long) -> Unit,
) {
    Downloader.fetch(track.videoId, stream, quality.maxKbps, requireM4a, output, onProgress)
}
