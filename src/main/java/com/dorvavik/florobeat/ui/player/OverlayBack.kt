package com.dorvavik.florobeat.ui.player

import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.findViewTreeOnBackPressedDispatcherOwner

/**
 * Back for overlays drawn over the tabs (the player, its queue and lyrics, the sheet): each one
 * registers while it shows, and the newest closes first, before the activity's own back.
 */
object OverlayBack {
    /** Registers [onBack] with the dispatcher of [view]'s window; returns what [unregister] takes. */
    fun register(view: View, onBack: () -> Unit): Any {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBack()
        }
        view.findViewTreeOnBackPressedDispatcherOwner()?.onBackPressedDispatcher?.addCallback(callback)
        return callback
    }

    fun unregister(view: View, callback: Any) {
        (callback as OnBackPressedCallback).remove()
    }
}
