/*
 * Acts as a FlowCollector that passes each Boolean the flow emits straight to onChange.
 */
package com.dorvavik.florobeat.ui.player

import kotlinx.coroutines.flow.FlowCollector

internal class InlineQueueBoolCollector(
    private val onChange: (Boolean) -> Unit,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        onChange(value)
    }
}
