package com.dorvavik.florobeat.playback

import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackSpeedCollector(private val service: PlaybackService) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // The crossfade controls the speed while a transition runs.
        if (service.crossfade?.isTransitioning == true) return
        // Setting both keeps the speed after a swap. A value skipped during a crossfade is not
        // reapplied here.
        service.player?.setPlaybackSpeed(value)
        service.spare?.setPlaybackSpeed(value)
    }
}
