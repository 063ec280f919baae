/*
 * Sorts songs so that those whose sourceQuality is exactly "LOSSLESS" come before all others.
 */
package com.dorvavik.florobeat.data.sources

import com.dorvavik.florobeat.data.model.Song
import kotlin.comparisons.compareValues

/**
 * Passing o2 before o1 to compareValues flips Boolean order, where false comes first, so true
 * leads. Two songs on the same side compare as 0.
 */
class SourceResolverPreferredComparator : Comparator<Song> {
    /**
     * Orders lossless songs first.
     */
    override fun compare(
        o1: Song,
        o2: Song
    ): Int = compareValues(o2.sourceQuality == "LOSSLESS", o1.sourceQuality == "LOSSLESS")
}
