/*
 * Pushes the skip-silence flag to both player and spare, passing over either one when it is null.
 */
package com.dorvavik.florobeat.playback

import kotlinx.coroutines.flow.FlowCollector

internal class SkipSilenceCollector(private val service: PlaybackService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        service.player?.skipSilenceEnabled = value
        service.spare?.skipSilenceEnabled = value
    }
}
