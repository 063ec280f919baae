package com.dorvavik.florobeat.playback

import androidx.media3.common.MediaItem

/**
 * Resolves [mediaItems] added through the media library and returns the resolved items.
 */
suspend fun PlaybackService.MediaLibraryCallback.resolveAddedMediaItems(
    mediaItems: List<MediaItem>,
): List<MediaItem> {
    // Added items go through the same resolution as any other request.
    return resolveMediaItems(mediaItems)
}
