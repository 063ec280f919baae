/*
 * Suspends until cachedQuickPicksSongs() returns its list, then returns that list's size.
 */
package com.dorvavik.florobeat.playback

internal suspend fun PlaybackService.countQuickPicksSongs(): Int {
    return cachedQuickPicksSongs().size
}
