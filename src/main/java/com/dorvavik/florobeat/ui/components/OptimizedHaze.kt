/*
 * Wraps Haze's hazeEffect so each call starts from a fixed low-resolution input before applying
 * any caller settings.
 */
package com.dorvavik.florobeat.ui.components

import androidx.compose.ui.Modifier
import dev.chrisbanes.haze.HazeEffectScope
import dev.chrisbanes.haze.HazeInputScale
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.hazeEffect

fun Modifier.optimizedHazeEffect(
    state: HazeState,
    style: HazeStyle = HazeStyle.Unspecified,
    block: (HazeEffectScope.() -> Unit)? = null
): Modifier {
    return hazeEffect(state, style) {
        // Blur a downscaled input to reduce rendering cost
        inputScale = HazeInputScale.Fixed(0.2f)
        // Runs after the scale is set, so a caller's block can still override inputScale.
        block?.invoke(this)
    }
}
