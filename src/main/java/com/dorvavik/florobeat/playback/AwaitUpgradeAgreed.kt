package com.dorvavik.florobeat.playback

import androidx.media3.common.Player

import kotlinx.coroutines.delay

import kotlin.math.abs

/**
 * Polls the player until the upgraded item [mediaId] reports a duration, then
 * returns whether that duration is within [PlaybackService.upgradeLengthSlackMs]
 * of [preDuration]. Returns false if the player is gone, the current item changed,
 * or playback ended first.
 */
internal suspend fun awaitUpgradeAgreed(
    service: PlaybackService,
    preDuration: Long,
    mediaId: String,
): Boolean {
    while (true) {
        val player = service.player ?: return false
        if (player.currentMediaItem?.mediaId != mediaId) return false
        val postDuration = player.duration
        // Until the duration is known it reads as C.TIME_UNSET, which is negative, so keep
        // polling.
        if (postDuration > 0) {
            val mismatch = abs(postDuration - preDuration)
            // Example: 180400 against 180000 agrees when slack is at least 400.
            return mismatch <= service.upgradeLengthSlackMs
        }
        if (player.playbackState == Player.STATE_ENDED) return false
        delay(200)
    }
}
