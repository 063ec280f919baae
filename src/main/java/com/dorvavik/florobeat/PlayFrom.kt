/*
 * Starts playback of a song list at a given index. Every song is stamped with the title, type and
 * id of the queue source before the list is handed to playSongs. A null controller does nothing.
 */
package com.dorvavik.florobeat

import androidx.media3.session.MediaController
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.playback.playSongs

internal suspend fun playFrom(
    controller: MediaController?,
    songs: List<Song>,
    index: Int,
    source: QueueSource
) {
    controller?.let { mediaController ->
        playSongs(
            mediaController,
            songs.map { song ->
                song.copy(
                    playbackSource = source.title,
                    playbackSourceType = source.type,
                    playbackSourceId = source.id
                )
            },
            index
        )
    }
}
