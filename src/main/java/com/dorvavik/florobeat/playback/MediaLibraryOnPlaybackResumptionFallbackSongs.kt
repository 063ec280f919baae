package com.dorvavik.florobeat.playback

import androidx.media3.common.MediaItem
import com.dorvavik.florobeat.data.YtMusicRepository

/**
 * Collects playable items from the Home feed shelves as a fallback for playback resumption,
 * keeping only the first item for each media id.
 */
internal suspend fun PlaybackService.fallbackSongs(): List<MediaItem>? {
    // Returns null, not an empty list, when the Home fetch fails or the feed has no shelves.
    val feed = YtMusicRepository.home().getOrNull() ?: return null
    return feed.shelves
        ?.flatMap { shelf ->
            shelf.items.mapNotNull { item -> item.toMediaItemOrNull() }
        }
        ?.distinctBy { it.mediaId }
}
