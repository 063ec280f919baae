/*
 * Suspends until cachedLikedSongs() returns its list, then returns that list's size.
 */
package com.dorvavik.florobeat.playback

internal suspend fun PlaybackService.countLikedSongs(): Int {
    return cachedLikedSongs().size
}
