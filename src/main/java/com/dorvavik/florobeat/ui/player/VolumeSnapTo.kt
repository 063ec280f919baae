/*
 * Sets the volume Animatable to v at once via snapTo, cancelling any running animation.
 */
package com.dorvavik.florobeat.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun volumeSnapTo(volume: Animatable<Float, AnimationVector1D>, v: Float) = volume.snapTo(v)
