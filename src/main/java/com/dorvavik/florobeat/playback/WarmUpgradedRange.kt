package com.dorvavik.florobeat.playback

import android.net.Uri

/**
 * Warms the first 4 MiB of an upgraded rendition in [AudioCache], so those bytes
 * are already cached when playback switches to it.
 */
internal suspend fun warmUpgradedRange(upgradedUri: String) { AudioCache.warmRange(Uri.parse(upgradedUri), 0L, 4L * 1024 * 1024) }
