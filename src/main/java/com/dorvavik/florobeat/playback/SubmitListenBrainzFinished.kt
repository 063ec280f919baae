/*
 * Forwards a finished listen, with its start, end and optional duration, to ListenBrainzManager,
 * adding the current primary-artist-only setting.
 */
package com.dorvavik.florobeat.playback

import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.scrobbling.ListenBrainzManager
import com.dorvavik.florobeat.data.settings.AppSettings

/** Submits a finished listen, passing the primary-artist-only setting. */
internal suspend fun submitListenBrainzFinished(
    lbToken: String,
    song: Song,
    startMs: Long,
    endMs: Long,
    durationMs: Long?,
) {
    // The setting is read on each call, so a change applies from the next submission.
    ListenBrainzManager.submitFinished(
        lbToken,
        song,
        startMs,
        endMs,
        durationMs,
        AppSettings.listenBrainzPrimaryArtistOnly.value,
    )
}
