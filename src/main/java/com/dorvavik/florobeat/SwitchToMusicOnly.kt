package com.dorvavik.florobeat

import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.SearchFilter
import com.dorvavik.florobeat.data.model.SearchResult
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.playback.OriginalVersion
import com.dorvavik.florobeat.playback.QueueBuilder
import com.dorvavik.florobeat.playback.fromAutoplay
import com.dorvavik.florobeat.playback.toMediaItem

/**
 * Swaps the playing music video [song] for its audio-only recording, in place and at the same
 * position; [OriginalVersion] keeps the video so "Revert to original" can put it back. When
 * [automatic] (the "prefer music only" setting asked, not the listener), a video the listener
 * chose to keep ([keepVideoId]) stays.
 */
suspend fun switchToMusicOnly(
    controller: MediaController,
    switchingAudioVersion: MutableState<Boolean>,
    keepVideoId: MutableState<String?>,
    convertedFromVideo: MutableState<Song?>,
    convertedAudioId: MutableState<String?>,
    song: Song,
    automatic: Boolean,
) {
    if (switchingAudioVersion.value || (automatic && keepVideoId.value == song.videoId)) return
    switchingAudioVersion.value = true
    try {
        val artists = QueueBuilder.artistSet(song.artist)
        // The recording is the song result whose title the video's title holds, by the same artist.
        val audio = YtMusicRepository.search("${song.title} ${song.artist}", SearchFilter.SONGS).getOrNull().orEmpty()
            .mapNotNull { (it as? SearchResult.Track)?.song ?: (it as? SearchResult.TopTrack)?.song }
            .firstOrNull {
                it.videoId != song.videoId && song.title.contains(it.title, ignoreCase = true) &&
                    QueueBuilder.artistSet(it.artist).any(artists::contains)
            } ?: return
        // The listener may have moved on while the search ran.
        val current = controller.currentMediaItem ?: return
        if (current.mediaId != song.videoId) return
        val index = controller.currentMediaItemIndex
        val position = controller.currentPosition
        OriginalVersion.remember(audio.videoId, song)
        controller.replaceMediaItem(
            index,
            audio.copy(
                radioName = song.radioName,
                playbackSource = song.playbackSource,
                playbackSourceType = song.playbackSourceType,
                playbackSourceId = song.playbackSourceId,
            ).toMediaItem(current.fromAutoplay),
        )
        controller.seekTo(index, position)
        keepVideoId.value = null
        convertedFromVideo.value = song
        convertedAudioId.value = audio.videoId
    } finally {
        switchingAudioVersion.value = false
    }
}
