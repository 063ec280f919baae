package com.dorvavik.florobeat.playback

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The sleep timer: pause after a number of minutes, or at the end of the playing song. The
 * service watches [deadline] and [afterTrack]; only one of the two is set at a time.
 */
object SleepTimer {
    /** The minute choices the timer offers. */
    val PRESETS = listOf(5, 10, 15, 30, 45, 60)

    private val _minutes = MutableStateFlow<Int?>(null)
    /** The chosen countdown, null when none runs. */
    val minutes: StateFlow<Int?> = _minutes.asStateFlow()

    private val _deadline = MutableStateFlow<Long?>(null)
    /** When the countdown ends, in [SystemClock.elapsedRealtime] time. */
    val deadline: StateFlow<Long?> = _deadline.asStateFlow()

    private val _afterTrack = MutableStateFlow(false)
    val afterTrack: StateFlow<Boolean> = _afterTrack.asStateFlow()

    fun start(minutes: Int) {
        _afterTrack.value = false
        _minutes.value = minutes
        _deadline.value = SystemClock.elapsedRealtime() + minutes * 60_000L
    }

    fun startAfterTrack() {
        _minutes.value = null
        _deadline.value = null
        _afterTrack.value = true
    }

    fun cancel() {
        _minutes.value = null
        _deadline.value = null
        _afterTrack.value = false
    }

    /** Time left on the countdown, or null when none runs. */
    fun remainingMs(): Long? = _deadline.value?.let { (it - SystemClock.elapsedRealtime()).coerceAtLeast(0) }
}
