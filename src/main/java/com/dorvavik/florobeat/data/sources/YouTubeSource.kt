/*
 * Finds songs through YouTube Music search and resolves playable stream URLs for them. search
 * throws when the repository search fails, keeps only track and top-track results, then trims to
 * limit. stream uses a bitrate-capped download resolve for capped requests and an uncached resolve
 * otherwise. health times one suggestion query.
 */
package com.dorvavik.florobeat.data.sources

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.innertube.StreamResolver
import com.dorvavik.florobeat.data.model.SearchFilter
import com.dorvavik.florobeat.data.model.SearchResult
import com.dorvavik.florobeat.data.model.Song

/** The built-in source: YouTube Music's song search and its AAC/Opus streams. */
class YouTubeSource(private val config: SourceConfig) : MusicSource {
    override val kind get() = SourceKind.YOUTUBE
    override val configId get() = config.id
    override val displayName get() = config.name

    override suspend fun search(query: String, limit: Int, waitForAll: Boolean): List<Song> =
        YtMusicRepository.search(query, SearchFilter.SONGS).getOrThrow().mapNotNull {
            when (it) {
                is SearchResult.Track -> it.song
                is SearchResult.TopTrack -> it.song
                else -> null
            }
        }.take(limit)

    override suspend fun stream(trackId: String, request: StreamRequest): SourceStream? {
        val s = if (request is StreamRequest.Capped) StreamResolver.forDownload(trackId, request.maxKbps, false)
            else StreamResolver.resolveUncached(trackId)
        // The codec is the text before the first dot in the codecs parameter: 'audio/mp4;
        // codecs="mp4a.40.2"' gives "mp4a", and a mime without codecs gives null.
        val codec = s.mime.substringAfter("codecs=\"", "").substringBefore('"').substringBefore('.').ifEmpty { null }
        return SourceStream(s.url, StreamFormat(codec, s.kbps, isLossless = false), sourceConfigId = config.id)
    }

    override suspend fun health(): SourceHealth {
        val start = System.currentTimeMillis()
        // Any successful suggestion reply counts as healthy, whatever it holds; the elapsed
        // milliseconds become the latency.
        return YtMusicRepository.searchSuggestions("a").fold(
            { SourceHealth.Healthy(System.currentTimeMillis() - start) },
            { SourceHealth.Unreachable(it.message ?: it.javaClass.simpleName) },
        )
    }
}
