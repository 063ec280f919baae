/*
 * Forwards every Boolean emitted by a collected flow straight to onChange, with no filtering or
 * deduplication.
 */
package com.dorvavik.florobeat.ui.player

import kotlinx.coroutines.flow.FlowCollector

internal class LyricsPanelCollector(
    private val onChange: (Boolean) -> Unit
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        onChange(value)
    }
}
