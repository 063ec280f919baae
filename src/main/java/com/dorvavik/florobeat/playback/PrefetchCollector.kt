/*
 * On each emission, cancels any prefetch first, then starts one around the player only while it is
 * playing.
 */
package com.dorvavik.florobeat.playback

import kotlinx.coroutines.flow.FlowCollector

internal class PrefetchCollector(private val service: PlaybackService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        service.cancelPrefetch()
        service.player?.let { if (it.isPlaying) service.prefetchAround(it) }
    }
}
