/*
 * Plays one song as a new queue, stamped with the QueueSource's title, type and id. When there is
 * no controller, it returns without doing anything.
 */
package com.dorvavik.florobeat

import androidx.media3.session.MediaController
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.playback.playSongs

internal suspend fun playRadioQueue(
    controller: MediaController?,
    song: Song,
    source: QueueSource
) {
    val activeController = controller ?: return
    playSongs(activeController, listOf(song.copy(playbackSource = source.title, playbackSourceType = source.type, playbackSourceId = source.id)), startIndex = 0)
}
