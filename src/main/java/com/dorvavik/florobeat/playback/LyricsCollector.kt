/*
 * Reloads lyrics for the current track on each emission and does not read the enabled flag or
 * source set it receives.
 */
package com.dorvavik.florobeat.playback

import com.dorvavik.florobeat.data.lyrics.LyricsSource
import kotlinx.coroutines.flow.FlowCollector

internal class LyricsCollector(private val service: PlaybackService) :
    FlowCollector<Pair<Boolean, Set<LyricsSource>>> {
    override suspend fun emit(value: Pair<Boolean, Set<LyricsSource>>) {
        service.loadLyricsForCurrentTrack()
    }
}
