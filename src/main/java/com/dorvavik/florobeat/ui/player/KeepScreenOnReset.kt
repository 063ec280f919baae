package com.dorvavik.florobeat.ui.player

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Clears keep-screen-on on the player view when leaving composition. */
internal class KeepScreenOnReset(private val playerView: View) : DisposableEffectResult {
    /**
     * Without this the screen stays awake after the player leaves composition.
     */
    override fun dispose() { playerView.keepScreenOn = false }
}
