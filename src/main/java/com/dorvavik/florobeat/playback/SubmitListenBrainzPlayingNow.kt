/*
 * Forwards a playing-now update, with its position and optional duration, to ListenBrainzManager,
 * adding the current primary-artist-only setting.
 */
package com.dorvavik.florobeat.playback

import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.scrobbling.ListenBrainzManager
import com.dorvavik.florobeat.data.settings.AppSettings

/** Submits a playing-now update, passing the primary-artist-only setting. */
internal suspend fun submitListenBrainzPlayingNow(
    lbToken: String,
    song: Song,
    positionMs: Long,
    durationMs: Long?,
) {
    // The setting is read on each call, not cached.
    ListenBrainzManager.submitPlayingNow(
        lbToken,
        song,
        positionMs,
        durationMs,
        AppSettings.listenBrainzPrimaryArtistOnly.value,
    )
}
