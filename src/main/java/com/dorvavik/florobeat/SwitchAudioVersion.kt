/*
 * Suspends while switchToMusicOnly does the work. It forwards the controller, the four Compose
 * state holders and the song unchanged, with false fixed as the last argument, and adds no logic
 * of its own.
 */
package com.dorvavik.florobeat

import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.dorvavik.florobeat.data.model.Song

suspend fun switchAudioVersion(
    controller: MediaController,
    switchingAudioVersion: MutableState<Boolean>,
    keepVideoId: MutableState<String?>,
    convertedFromVideo: MutableState<Song?>,
    convertedAudioId: MutableState<String?>,
    song: Song
) {
    switchToMusicOnly(
        controller,
        switchingAudioVersion,
        keepVideoId,
        convertedFromVideo,
        convertedAudioId,
        song,
        false
    )
}
