package com.dorvavik.florobeat.playback

import android.net.Uri

/**
 * Drops a fetched upgraded rendition from [AudioCache] so that it is not served
 * again from the cache.
 */
internal fun discardUpgradedRendition(upgradedUri: String) { AudioCache.discardRendition(Uri.parse(upgradedUri)) }
