package com.dorvavik.florobeat.playback

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

// Emits once per change of any of the equalizer settings flows.
class EqualizerCombineFlow(private val flows: Array<Flow<*>>): Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // The values are discarded. The first emission waits until every flow has emitted once.
        combine(*flows) {
            Unit
        }.collect(collector)
    }
}
