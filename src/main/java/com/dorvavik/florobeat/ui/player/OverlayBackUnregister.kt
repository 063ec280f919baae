/*
 * When the Compose effect is disposed, passes the stored view and callback to
 * OverlayBack.unregister.
 */
package com.dorvavik.florobeat.ui.player

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class OverlayBackUnregister(
    private val view: View,
    private val callback: Any,
) : DisposableEffectResult {
    override fun dispose() { OverlayBack.unregister(view, callback) }
}
