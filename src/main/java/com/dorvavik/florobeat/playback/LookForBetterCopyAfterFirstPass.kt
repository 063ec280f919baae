package com.dorvavik.florobeat.playback

import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.Job

/**
 * Waits for [firstPass], if there is one, to finish and then runs
 * [PlaybackService.lookForBetterCopy] for [player].
 */
internal suspend fun lookForBetterCopyAfterFirstPass(service: PlaybackService, firstPass: Job?, player: ExoPlayer) {
    // Null firstPass skips waiting; join also returns if the job was cancelled.
    firstPass?.join()
    service.lookForBetterCopy(player)
}
