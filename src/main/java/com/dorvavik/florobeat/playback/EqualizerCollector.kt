/*
 * Reapplies the service's equalizer on every emission; the Unit value carries nothing.
 */
package com.dorvavik.florobeat.playback

import kotlinx.coroutines.flow.FlowCollector

internal class EqualizerCollector(private val service: PlaybackService) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        service.applyEqualizer()
    }
}
