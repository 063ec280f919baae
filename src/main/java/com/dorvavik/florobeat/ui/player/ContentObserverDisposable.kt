package com.dorvavik.florobeat.ui.player

import android.content.Context
import android.database.ContentObserver
import androidx.compose.runtime.DisposableEffectResult

/** Unregisters a content-URI [ContentObserver] when the effect leaves composition. */
private class ContentObserverDisposable(
    private val context: Context,
    private val observer: ContentObserver,
) : DisposableEffectResult {
    /**
     * Without this the observer keeps receiving change callbacks after the effect leaves
     * composition.
     */
    override fun dispose() { context.contentResolver.unregisterContentObserver(observer) }
}
