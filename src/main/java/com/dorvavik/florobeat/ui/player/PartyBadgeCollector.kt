package com.dorvavik.florobeat.ui.player

import com.dorvavik.florobeat.data.listentogether.ListenTogether
import kotlinx.coroutines.flow.FlowCollector

/** Maps each party state to its badge and passes it on. */
internal class PartyBadgeCollector<T>(private val collector: FlowCollector<PartyBadge>) : FlowCollector<T> {
    /**
     * Every value must be a ListenTogether.State; anything else throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) = collector.emit(badge(value as ListenTogether.State))
}
