/*
 * Fetches SponsorBlock segments for a video and installs them on the main thread.
 */
package com.dorvavik.florobeat.playback

import com.dorvavik.florobeat.data.sponsorblock.SponsorBlockRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlaybackService.loadSponsorBlockForCurrentTrack(videoId: String) {
    val segments = SponsorBlockRepository.getSegments(videoId)
    withContext(Dispatchers.Main) {
        currentSponsorSegments = segments
        // Cleared in the same main-thread step, so recorded skips match only the newly set
        // segments.
        skippedSegmentKeys.clear()
    }
}
