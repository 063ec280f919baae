/*
 * Builds a radio station from one song by loading autoplay tracks seeded by it. Only if no newer
 * play request has arrived and the manual queue is unchanged does it rebuild the queue as seed
 * plus tracks, between beginRadioQueue and commitRadioQueue.
 */
package com.dorvavik.florobeat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import com.dorvavik.florobeat.data.model.PlaybackSourceType
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.playback.INITIAL_STATION_TRACKS
import com.dorvavik.florobeat.playback.beginRadioQueue
import com.dorvavik.florobeat.playback.commitRadioQueue
import com.dorvavik.florobeat.playback.fromAutoplay
import com.dorvavik.florobeat.playback.loadAutoplayTracks
import com.dorvavik.florobeat.playback.playSongs
import com.dorvavik.florobeat.playback.toMediaItem

suspend fun startRadioPlayback(
    song: Song,
    request: Int,
    context: Context,
    controller: MediaController,
    originalManualQueue: List<String>,
    playRequestGeneration: MutableIntState,
    activeRadioSeed: MutableState<Pair<String, String>?>
) {
    val radioSeed = song.copy(
        radioName = song.title,
        playbackSource = song.title,
        playbackSourceType = PlaybackSourceType.SHARED_LINK,
        playbackSourceId = song.videoId
    )
    val radioTracks = loadAutoplayTracks(listOf(radioSeed), radioSeed, INITIAL_STATION_TRACKS).getOrElse {
        // Showing the failure toast only when this request still matches the shared generation
        // keeps a superseded request silent.
        if (request == playRequestGeneration.intValue) {
            Toast.makeText(context, R.string.couldnt_load_tracks, Toast.LENGTH_SHORT).show()
        }
        return
    }
    if (radioTracks.isEmpty()) {
        if (request == playRequestGeneration.intValue) {
            Toast.makeText(context, R.string.couldnt_load_tracks, Toast.LENGTH_SHORT).show()
        }
        return
    }
    // These are the media ids of items not added by autoplay, compared against the caller's
    // snapshot to detect queue edits made during loading.
    val currentManualQueue = (0 until controller.mediaItemCount)
        .map(controller::getMediaItemAt)
        .filterNot(MediaItem::fromAutoplay)
        .map(MediaItem::mediaId)
    if (
        request != playRequestGeneration.intValue ||
        currentManualQueue != originalManualQueue
    ) {
        return
    }
    beginRadioQueue(controller)
    val selectedIndex = controller.currentMediaItemIndex
    val selectedItem = controller.currentMediaItem
    // The playing seed is kept: at index 2 of 6, items 3 to 5 and then 0 to 1 are removed, leaving
    // it at 0 with the tracks inserted at 1.
    if (selectedIndex >= 0 && selectedItem?.mediaId == song.videoId) {
        // Keep the playing seed as the only item and append the radio tracks after it.
        val nextIndex = selectedIndex + 1
        if (nextIndex < controller.mediaItemCount) {
            controller.removeMediaItems(nextIndex, controller.mediaItemCount)
        }
        if (selectedIndex > 0) controller.removeMediaItems(0, selectedIndex)
        controller.addMediaItems(1, radioTracks.map(Song::toMediaItem))
        activeRadioSeed.value = song.videoId to song.title
    } else {
        // Otherwise, no seed is recorded, and playback restarts from the tagged seed followed by
        // the tracks.
        activeRadioSeed.value = null
        playSongs(controller, listOf(radioSeed) + radioTracks, startIndex = 0)
    }
    commitRadioQueue(controller)
    Toast.makeText(context, context.getString(R.string.radio_started, song.title), Toast.LENGTH_SHORT).show()
}
