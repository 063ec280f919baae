package com.dorvavik.florobeat.playback

import android.net.Uri

import kotlinx.coroutines.delay

/**
 * Waits 350 ms for the switch to the upgraded rendition, then drops [uri]'s
 * rendition from [AudioCache].
 */
internal suspend fun discardRenditionAfterDelay(uri: Uri) { delay(350); AudioCache.discardRendition(uri) }
