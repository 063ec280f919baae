/*
 * Inserts a song directly after the current item so that it plays next, then shows a notice. The
 * song inherits the source context of the playing item, and queueLabel and QUEUE apply only when
 * nothing is playing.
 */
package com.dorvavik.florobeat

import android.content.Context
import androidx.media3.session.MediaController
import com.dorvavik.florobeat.data.model.PlaybackSourceType
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.playback.toMediaItem
import com.dorvavik.florobeat.playback.toSong

fun playNextSong(
    controller: MediaController?,
    song: Song,
    queueLabel: String,
    showQueueNotice: (String) -> Unit,
    context: Context
) {
    controller?.run {
        val currentSong = currentMediaItem?.toSong()
        val songWithContext = song.copy(
            radioName = currentSong?.radioName,
            playbackSource = currentSong?.playbackSource ?: queueLabel,
            playbackSourceType = currentSong?.playbackSourceType ?: PlaybackSourceType.QUEUE,
            playbackSourceId = currentSong?.playbackSourceId
        )
        // The index is current + 1, capped at the item count. With 3 items and index 2 playing, 3
        // is used, which appends at the end. On an empty queue, 1 is capped to 0.
        addMediaItem(
            (currentMediaItemIndex + 1).coerceAtMost(mediaItemCount),
            songWithContext.toMediaItem()
        )
        showQueueNotice(context.getString(R.string.song_will_play_next))
    }
}
