/*
 * Asks the service to reconfigure output on every Boolean emission, whether true or false.
 */
package com.dorvavik.florobeat.playback

import kotlinx.coroutines.flow.FlowCollector

internal class OutputReconfigCollector(private val service: PlaybackService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        service.requestOutputReconfiguration()
    }
}
