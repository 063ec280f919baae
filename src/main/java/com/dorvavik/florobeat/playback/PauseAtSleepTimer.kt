package com.dorvavik.florobeat.playback

/**
 * Waits until the sleep timer's deadline [endAt] (in [android.os.SystemClock.elapsedRealtime]
 * time), then pauses the player and clears the timer. Does nothing when no timer is set.
 */
internal suspend fun pauseAtSleepTimer(service: PlaybackService, endAt: Long?) { if (endAt == null) return; val left = endAt - android.os.SystemClock.elapsedRealtime(); if (left > 0) kotlinx.coroutines.delay(left); service.player?.pause(); SleepTimer.cancel() }
