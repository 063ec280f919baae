/*
 * Reapplies the spatial audio setting through the service on each emission and does not read the
 * emitted flag.
 */
package com.dorvavik.florobeat.playback

import kotlinx.coroutines.flow.FlowCollector

internal class SpatialAudioCollector(private val service: PlaybackService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        service.applySpatialAudioEnabled()
    }
}
