package com.dorvavik.florobeat.playback

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

// Expects the flows in snapshot order: four flags, four strings, then an Int, a Float and an Int.
class ScrobblingCombineFlow(private val flows: Array<Flow<*>>): Flow<PlaybackService.ScrobblingSnapshot> {
    override suspend fun collect(collector: FlowCollector<PlaybackService.ScrobblingSnapshot>) {
        // combine emits only after every flow has emitted once. A flow out of snapshot order fails
        // its cast with ClassCastException on the first snapshot.
        combine(*flows) {
            PlaybackService.ScrobblingSnapshot(
                it[0] as Boolean,
                it[1] as Boolean,
                it[2] as Boolean,
                it[3] as Boolean,
                it[4] as String,
                it[5] as String,
                it[6] as String,
                it[7] as String,
                it[8] as Int,
                it[9] as Float,
                it[10] as Int,
            )
        }.collect(collector)
    }
}
