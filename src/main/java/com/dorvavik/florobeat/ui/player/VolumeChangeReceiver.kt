package com.dorvavik.florobeat.ui.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Keeps the slider level in sync with system volume changes. Ignored while the slider is
// being dragged.
class VolumeChangeReceiver(
    private val manager: AudioManager,
    private val draggingState: MutableState<Boolean>,
    private val maxState: MutableIntState,
    private val levelState: MutableFloatState,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Skipped while dragging so system updates don't move the thumb under the finger.
        if (!draggingState.value) {
            // Level is a fraction of max, e.g. volume 6 of 15 gives 0.4.
            levelState.floatValue =
                manager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxState.intValue
        }
    }
}
