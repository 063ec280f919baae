package com.dorvavik.florobeat.ui.player

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// Stops listening for hardware volume changes once the sheet closes.
class UnregisterVolumeReceiver(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: VolumeChangeReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching absorbs the exception unregisterReceiver throws when the receiver is not
        // registered.
        runCatching { context.unregisterReceiver(receiver) }
    }
}
