/*
 * Suspends until cachedRecentsSongs() returns its list, then returns that list's size.
 */
package com.dorvavik.florobeat.playback

internal suspend fun PlaybackService.countRecentSongs(): Int {
    return cachedRecentsSongs().size
}
