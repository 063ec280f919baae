/*
 * Inserts songs into the controller's queue, either right after the current item or at the
 * position autoplaySectionStart gives, then reports the count through showQueueNotice. With no
 * controller or an empty queue, it hands the songs to play instead.
 */
package com.dorvavik.florobeat

import android.content.Context
import androidx.media3.session.MediaController
import com.dorvavik.florobeat.data.model.PlaybackSourceType
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.playback.autoplaySectionStart
import com.dorvavik.florobeat.playback.toMediaItem
import com.dorvavik.florobeat.playback.toSong

fun addSongsToQueue(
    controller: MediaController?,
    play: (List<Song>, Int) -> Unit,
    songs: List<Song>,
    next: Boolean,
    context: Context,
    showQueueNotice: (String) -> Unit,
    queueLabel: String
) {
    // Nothing to insert into, so the songs start from index 0 through play, and no notice is
    // shown.
    if (controller == null || controller.mediaItemCount == 0) {
        play(songs, 0)
        return
    }
    // Current index 4 in a 5-item queue gives 5, which appends; otherwise the songs go at
    // autoplaySectionStart's position.
    val insertion = if (next) {
        controller.currentMediaItemIndex
            .plus(1)
            .coerceAtMost(controller.mediaItemCount)
    } else {
        autoplaySectionStart(controller)
    }
    val current = controller.currentMediaItem?.toSong()
    // Each song copies the current item's radio name and source fields; with no current item the
    // source falls back to queueLabel and QUEUE.
    val items = songs.map { song ->
        song.copy(
            radioName = current?.radioName,
            playbackSource = current?.playbackSource ?: queueLabel,
            playbackSourceType = current?.playbackSourceType ?: PlaybackSourceType.QUEUE,
            playbackSourceId = current?.playbackSourceId
        ).toMediaItem()
    }
    controller.addMediaItems(insertion, items)
    val message = context.resources.getQuantityString(
        if (next) R.plurals.songs_will_play_next else R.plurals.songs_added_to_queue,
        songs.size,
        songs.size
    )
    showQueueNotice(message)
}
