/*
 * Suspends until cachedPlaylistCards() returns its list, then returns that list's size.
 */
package com.dorvavik.florobeat.playback

internal suspend fun PlaybackService.countPlaylists(): Int {
    return cachedPlaylistCards().size
}
