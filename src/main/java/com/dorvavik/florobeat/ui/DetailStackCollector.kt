/*
 * On each collected Boolean, reloads the "local:all" detail if it is on the detail stack, and
 * ignores the value itself.
 */
package com.dorvavik.florobeat.ui

import kotlinx.coroutines.flow.FlowCollector

internal class DetailStackCollector(private val model: MainViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (model._detailStack.value.any { it.browseId == "local:all" }) {
            model.reloadLocalDetail("local:all")
        }
    }
}
