package com.dorvavik.florobeat.playback

internal suspend fun PlaybackService.loadLibraryRoot() {
    try {
        // Called only for its side effect; the feed value is discarded.
        cachedHomeFeed()
    } catch (e: Exception) {
        // Warm-up only; failures are ignored
    }
}
