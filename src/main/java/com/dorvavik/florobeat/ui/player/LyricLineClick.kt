/*
 * Handles a tap on a lyric line. It leaves browsing mode, moves the shared clock to the line's
 * start time and plays a selection haptic. It then scrolls the list to the line and finally passes
 * that same time to the seek callback.
 */
package com.dorvavik.florobeat.ui.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.dorvavik.florobeat.data.lyrics.LyricLine
import com.dorvavik.florobeat.ui.haptics.Haptic
import com.dorvavik.florobeat.ui.haptics.Haptics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LyricLineClick(
    private val clock: MutableLongState,
    private val line: LyricLine,
    private val haptics: Haptics,
    private val scope: CoroutineScope,
    private val onSeekToLine: (Long) -> Unit,
    private val browsing: MutableState<Boolean>,
    private val listState: LazyListState,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        browsing.value = false
        clock.longValue = line.timeMs
        haptics.play(Haptic.Select)
        // The scroll runs in its own coroutine, so invoke goes straight on to the seek callback
        // without waiting for the animation to finish.
        scope.launch { listState.animateScrollToItem(index) }
        onSeekToLine(line.timeMs)
    }
}
