package com.dorvavik.florobeat.ui.screens

internal object LibraryGridShelfDefaultKey : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so Compose falls back to position-based keys.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
