/*
 * Asks the service to reconfigure output whenever the PCM output mode emits; the new mode itself
 * is not read.
 */
package com.dorvavik.florobeat.playback

import com.dorvavik.florobeat.data.settings.OutputPcmMode
import kotlinx.coroutines.flow.FlowCollector

internal class OutputModeCollector(private val service: PlaybackService) : FlowCollector<OutputPcmMode> {
    override suspend fun emit(value: OutputPcmMode) {
        service.requestOutputReconfiguration()
    }
}
