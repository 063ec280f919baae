// Stand-in for NewPipe Extractor's entry points (org.schabi.newpipe.extractor: NewPipe,
// ServiceList, StreamingService, MediaFormat), which Maven Central doesn't serve. Only the members
// the app calls; the YouTube service reads the InnerTube player endpoint at the same base URL as
// the app's client (florobeat.endpoint.innertube), through the Downloader the app installed.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.stream.StreamExtractor

object NewPipe {
    @Volatile private var downloader: Downloader? = null

    fun init(d: Downloader) {
        downloader = d
    }

    fun getDownloader(): Downloader = downloader ?: error("NewPipe.init was not called")
}

abstract class StreamingService {
    abstract fun getStreamExtractor(url: String): StreamExtractor
}

object ServiceList {
    @JvmField
    val YouTube: StreamingService = object : StreamingService() {
        override fun getStreamExtractor(url: String): StreamExtractor = StreamExtractor(url)
    }
}

enum class MediaFormat(val mimeType: String, val suffix: String) {
    M4A("audio/mp4", "m4a"),
    WEBMA_OPUS("audio/webm", "webm"),
}
