package com.dorvavik.florobeat.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import kotlinx.coroutines.CoroutineScope

// Jumps the volume animation straight to the target value.
internal class VolumeSnapAction(private val volume: Animatable<Float, AnimationVector1D>, private val target: Float) {

    /**
     * snapTo cancels any running animation and jumps without interpolating.
     */
    suspend fun invoke(scope: CoroutineScope) {
        volume.snapTo(target)
    }
}
