/*
 * Builds an autoplay station from one seed song and places it after the current item. This happens
 * only if the player's current item and its non-autoplay queue still match what the caller
 * captured before the load suspended. A failed or empty load leaves the queue as it is.
 */
package com.dorvavik.florobeat.playback

import androidx.media3.common.MediaItem
import com.dorvavik.florobeat.data.TrackLog
import com.dorvavik.florobeat.data.model.Song

/** Applies a generated station only if the player still represents this session. */
internal suspend fun startStationFromSession(
    service: PlaybackService,
    seed: Song,
    currentItem: MediaItem,
    originalManualQueue: List<String>,
) {
    val upcoming =
        loadAutoplayTracks(
            listOf(seed),
            seed,
            INITIAL_STATION_TRACKS,
        ).getOrElse { error ->
            TrackLog.w("FloroBeat", "Android Auto station failed: ${error.message}", seed.videoId)
            // The failure is logged and the queue stays untouched.
            return
        }
    if (upcoming.isEmpty()) return

    val currentPlayer = service.player ?: return
    val currentManualQueue =
        buildList {
            for (index in 0 until currentPlayer.mediaItemCount) {
                val item = currentPlayer.getMediaItemAt(index)
                // Autoplay-added items are skipped, so only manually added entries are compared.
                if (!item.fromAutoplay) add(item.mediaId)
            }
        }
    if (
        currentPlayer.currentMediaItem?.mediaId != currentItem.mediaId ||
        currentManualQueue != originalManualQueue
    ) {
        return
    }

    service.beginRadioQueue()
    val start = currentPlayer.currentMediaItemIndex
    val appendPosition = start + 1
    if (appendPosition < currentPlayer.mediaItemCount) {
        currentPlayer.removeMediaItems(appendPosition, currentPlayer.mediaItemCount)
    }
    // Example: with the current item at index 2 of 5, items 3 to 4 are removed, then items 0 to 1.
    // The current item is left alone at index 0, so the station is inserted from index 1.
    if (start > 0) currentPlayer.removeMediaItems(0, start)
    currentPlayer.addMediaItems(1, upcoming.map { it.toMediaItem() })
    service.saveQueueSnapshotImmediately(currentPlayer)
}
