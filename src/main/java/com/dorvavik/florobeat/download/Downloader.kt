/*
 * Copies an HTTP response body into a caller's stream on the IO dispatcher, reporting bytes so far
 * and the declared length after each chunk. fetch wraps fetchDirect with one retry: its callback
 * marks when the first chunk arrives, and only an IOException before that resolves the stream
 * afresh through StreamResolver.forDownload and fetches again.
 */
package com.dorvavik.florobeat.download

import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.innertube.StreamResolver
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request

/** Moves a stream's bytes into a file, reporting progress; cancelling the coroutine stops it. */
object Downloader {
    /**
     * Fetches YouTube's [stream] of [videoId]. A signed URL can lapse between resolving and
     * fetching; when it is refused before any byte, it is resolved afresh once.
     */
    suspend fun fetch(
        videoId: String,
        stream: StreamResolver.Stream,
        maxKbps: Int,
        requireM4a: Boolean,
        output: OutputStream,
        onProgress: (downloaded: Long, contentLength: Long) -> Unit,
    ) {
        var started = false
        val tracking = { done: Long, total: Long -> started = true; onProgress(done, total) }
        try {
            fetchDirect(stream.url, emptyMap(), output, tracking)
        } catch (e: IOException) {
            // Once bytes are in output, a second fetch would append a whole new stream after them,
            // so the error is passed on instead.
            if (started) throw e
            fetchDirect(StreamResolver.forDownload(videoId, maxKbps, requireM4a).url, emptyMap(), output, onProgress)
        }
    }

    suspend fun fetchDirect(
        url: String,
        headers: Map<String, String>,
        output: OutputStream,
        onProgress: (downloaded: Long, contentLength: Long) -> Unit,
    ) = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).headers(headers.toHeaders()).build()
        Innertube.http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for the download")
            // OkHttp gives -1 when the server sends no length; callers receive that as total.
            val total = response.body.contentLength()
            val buffer = ByteArray(64 shl 10)
            var done = 0L
            response.body.byteStream().use { input ->
                while (true) {
                    // Checked before each read, so cancelling the coroutine ends the loop at the
                    // next chunk boundary.
                    coroutineContext.ensureActive()
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    done += n
                    onProgress(done, total)
                }
            }
        }
    }
}
