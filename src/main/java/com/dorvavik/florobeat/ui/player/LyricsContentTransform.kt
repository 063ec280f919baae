/*
 * Builds the ContentTransform that AnimatedContent asks for on each lyric line change.
 * reduceAnimation is read at that moment and sets both the fade spec and the duration. The same
 * duration and state are passed to LyricsSizeTransform, so the size change follows the same
 * setting as the fades.
 */
package com.dorvavik.florobeat.ui.player

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.State

import com.dorvavik.florobeat.data.lyrics.LyricLine

/**
 * The transition between lyric lines: a fade both ways plus a non-clipping
 * [SizeTransform]. With reduced animation everything snaps instead.
 */
internal class LyricsContentTransform(
    private val reduceAnimation: State<Boolean>
) : (AnimatedContentTransitionScope<LyricLine>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<LyricLine>): ContentTransform {
        // With reduced animation the duration is 0, and that 0 is what LyricsSizeTransform
        // receives. Otherwise both the fades and the size spec use 380 ms.
        val durationMs = if (reduceAnimation.value) 0 else 380
        val inSpec = if (reduceAnimation.value) {
            snap<Float>()
        } else {
            tween<Float>(
                durationMillis = durationMs,
                easing = FastOutSlowInEasing
            )
        }
        return with(scope) {
            // One spec drives both fades, so the outgoing and incoming lines cross-fade over the
            // same time and easing.
            fadeIn(inSpec) togetherWith fadeOut(inSpec) using
                // clip = false lets content draw outside the bounds while the size animates.
                SizeTransform(
                    clip = false,
                    sizeAnimationSpec = LyricsSizeTransform(durationMs, reduceAnimation)
                )
        }
    }
}
