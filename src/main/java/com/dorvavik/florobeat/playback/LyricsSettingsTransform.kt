/*
 * Packs the enabled flag and source set into a pair, so order and prioritizeSyllableSync never
 * reach the result.
 */
package com.dorvavik.florobeat.playback

import com.dorvavik.florobeat.data.lyrics.LyricsSource

internal suspend fun lyricsSettingsTransform(
    enabled: Boolean,
    sources: Set<LyricsSource>,
    order: List<LyricsSource>,
    prioritizeSyllableSync: Boolean,
): Pair<Boolean, Set<LyricsSource>> {
    return enabled to sources
}
