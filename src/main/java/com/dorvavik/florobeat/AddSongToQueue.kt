/*
 * Inserts a song into the live playback queue and then shows a confirmation notice. The song takes
 * on the radio and source details of the item that is playing, so it appears to belong to the same
 * context.
 */
package com.dorvavik.florobeat

import android.content.Context
import androidx.media3.session.MediaController
import com.dorvavik.florobeat.data.model.PlaybackSourceType
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.playback.autoplaySectionStart
import com.dorvavik.florobeat.playback.toMediaItem
import com.dorvavik.florobeat.playback.toSong

fun addSongToQueue(
    controller: MediaController?,
    song: Song,
    queueLabel: String,
    showQueueNotice: (String) -> Unit,
    context: Context
) {
    // With a null controller the whole call is a no-op, and no notice is shown either.
    controller?.run {
        val currentSong = currentMediaItem?.toSong()
        // queueLabel and QUEUE are used only when nothing is playing. radioName and
        // playbackSourceId then become null, which replaces any values the song already had.
        val songWithContext = song.copy(
            radioName = currentSong?.radioName,
            playbackSource = currentSong?.playbackSource ?: queueLabel,
            playbackSourceType = currentSong?.playbackSourceType ?: PlaybackSourceType.QUEUE,
            playbackSourceId = currentSong?.playbackSourceId
        )
        // Media3 inserts the item at the index that autoplaySectionStart returns for this
        // controller, not at the end of the queue.
        addMediaItem(autoplaySectionStart(this), songWithContext.toMediaItem())
        showQueueNotice(context.getString(R.string.song_added_to_queue))
    }
}
