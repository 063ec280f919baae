package com.dorvavik.florobeat.download

import com.dorvavik.florobeat.data.sources.SourceStream
import java.io.OutputStream

/** Download [stream] straight into [output], reporting progress to [onProgress]. */
internal suspend fun fetchDirectToOutput(
    stream: SourceStream,
    output: OutputStream,
    onProgress: (downloaded: Long, contentLength: Long) -> Unit,
) {
    // Sends the resolved stream's headers with the request to its URL.
    Downloader.fetchDirect(stream.url, stream.headers, output, onProgress)
}
