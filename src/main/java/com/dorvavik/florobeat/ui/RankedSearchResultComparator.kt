/*
 * Sorts search results ascending by score, so a top track comes first and tracks missing from the
 * rank map come last.
 */
package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.model.SearchResult

internal class RankedSearchResultComparator(
    private val rankedMap: Map<String, Int>
) : Comparator<SearchResult> {
    override fun compare(a: SearchResult, b: SearchResult): Int {
        // A track ranked 3 sorts before browse items (500), one ranked 700 after them; missing ids
        // score 999.
        fun score(r: SearchResult): Int = when (r) {
            is SearchResult.TopTrack -> -1
            is SearchResult.Track -> rankedMap[r.song.videoId] ?: 999
            is SearchResult.Browse -> 500
        }
        return compareValues(score(a), score(b))
    }
}
