package com.dorvavik.florobeat.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** Cancels the in-flight translation job when the effect leaves composition. */
internal class TranslationJobCancel(private val state: MutableState<Job?>) : DisposableEffectResult {
    /**
     * A null job means nothing is running, so nothing is cancelled.
     */
    override fun dispose() { state.value?.cancel() }
}
