package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.SearchFilter
import com.dorvavik.florobeat.data.model.SearchResult
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.UiState
import com.dorvavik.florobeat.data.stats.ListeningStats

/** A search as the cache knows it: the query as the service matches it (any case), and the filter. */
internal typealias SearchKey = Pair<String, SearchFilter>

/** The search whose rows are shown; [continuation] is its next page, null at the end. */
internal data class SearchSession(
    val key: SearchKey,
    val requestId: Long,
    val filter: SearchFilter,
    val continuation: String?,
)

internal fun cacheKey(query: String, filter: SearchFilter): SearchKey = query.trim().lowercase() to filter

/**
 * Rows to show at once for a query that extends one already searched ("mari" then "marisol"):
 * the longest such search's rows that still match every word; null when there are none.
 */
internal fun MainViewModel.prefixMatch(query: String, filter: SearchFilter): List<SearchResult>? {
    val (typed) = cacheKey(query, filter)
    val base = searchCache.entries.filter { it.key.second == filter && typed.startsWith(it.key.first) }
        .maxByOrNull { it.key.first.length } ?: return null
    val words = typed.split(' ').filter { it.isNotEmpty() }
    fun Song.text() = "$title $artist ${albumName.orEmpty()}"
    return base.value.rows.filter { r ->
        val text = when (r) {
            is SearchResult.TopTrack -> r.song.text()
            is SearchResult.Track -> r.song.text()
            is SearchResult.Browse -> "${r.item.title} ${r.item.subtitle}"
        }.lowercase()
        words.all { it in text }
    }.ifEmpty { null }
}

/** Ranks a fetched first page, caches it and makes it the session that load-more follows. */
internal fun MainViewModel.published(page: YtMusicRepository.SearchPage, key: SearchKey, requestId: Long): UiState<List<SearchResult>> {
    val rows = page.rows.sortedWith(RankedSearchResultComparator(playRanks()))
    searchCache[key] = YtMusicRepository.SearchPage(rows, page.continuation)
    searchSession = SearchSession(key, requestId, key.second, page.continuation)
    return UiState.Success(rows)
}

/** Songs the listener has played lead the song rows, the most played first. */
private fun playRanks(): Map<String, Int> =
    ListeningStats.months.value.values.flatMap { it.songs.entries }
        .groupingBy { it.key }.fold(0) { plays, e -> plays + e.value.plays }
        .entries.sortedByDescending { it.value }.withIndex().associate { (i, e) -> e.key to i }
