/*
 * Reapplies the output route on each emitted Int; the value is not read.
 */
package com.dorvavik.florobeat.playback

import kotlinx.coroutines.flow.FlowCollector

internal class OutputRouteCollector(private val service: PlaybackService) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        service.applyOutputRoute()
    }
}
