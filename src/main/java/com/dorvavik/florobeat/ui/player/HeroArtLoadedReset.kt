package com.dorvavik.florobeat.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Resets the "hero art loaded" latch when the hero is torn down. */
private class HeroArtLoadedReset(private val state: MutableState<Boolean>) : DisposableEffectResult {
    /**
     * Clearing the latch makes the next hero start out unloaded.
     */
    override fun dispose() { state.value = false }
}
