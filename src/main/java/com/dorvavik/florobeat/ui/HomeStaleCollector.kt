/*
 * Marks home as stale on every collected Int, whatever its value.
 */
package com.dorvavik.florobeat.ui

import kotlinx.coroutines.flow.FlowCollector

internal class HomeStaleCollector(private val model: MainViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        model.homeStale = true
    }
}
