/*
 * On true, loads SponsorBlock data for the current track; on false, empties the current segment
 * list and clears the skipped segment keys.
 */
package com.dorvavik.florobeat.playback

import kotlinx.coroutines.flow.FlowCollector

internal class SponsorBlockCollector(private val service: PlaybackService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) service.loadSponsorBlockForCurrentTrack()
        else {
            service.currentSponsorSegments = emptyList()
            service.skippedSegmentKeys.clear()
        }
    }
}
