/*
 * Picks the lyric rows to highlight: the last line whose start time has been reached, plus earlier
 * lines still inside a known time span.
 */
package com.dorvavik.florobeat.ui.player

import com.dorvavik.florobeat.data.lyrics.LyricLine

fun activeLyricRows(lines: List<LyricLine>, positionMs: Long): List<Int> {
    val primary = lines.indexOfLast { it.timeMs <= positionMs }
    // A position before the first line highlights nothing.
    if (primary < 0) return emptyList()
    return buildList {
        for (index in 0..primary) {
            val line = lines[index]
            val active = when {
                index == primary -> true
                line.isGap -> false
                // Overlapping lines stay lit together until their end passes.
                line.hasKnownEnd || line.background?.hasKnownEnd == true ->
                    positionMs in line.timeMs until line.endMs
                else -> false
            }
            if (active) add(index)
        }
    }
}
