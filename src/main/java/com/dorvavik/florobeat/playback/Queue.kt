package com.dorvavik.florobeat.playback

import android.os.Bundle
import android.os.Handler
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.PlaybackSourceType
import com.dorvavik.florobeat.data.model.Song
import java.util.Locale

// Song fields that MediaMetadata has no slot for travel in its extras under these keys.
private const val KEY_ALBUM_ID = "florobeat.albumId"
private const val KEY_ARTIST_ID = "florobeat.artistId"
private const val KEY_DURATION = "florobeat.duration"
private const val KEY_LOCAL_URI = "florobeat.localUri"
private const val KEY_AUDIO_FORMAT = "florobeat.audioFormat"
private const val KEY_RADIO_NAME = "florobeat.radioName"
private const val KEY_SOURCE = "florobeat.source"
private const val KEY_SOURCE_TYPE = "florobeat.sourceType"
private const val KEY_SOURCE_ID = "florobeat.sourceId"
private const val KEY_SET_VIDEO_ID = "florobeat.setVideoId"
private const val KEY_EXPLICIT = "florobeat.explicit"
private const val KEY_FROM_AUTOPLAY = "florobeat.fromAutoplay"

/**
 * The queue entry for a song. A streamed track's URI is its video id, which the service resolves
 * to audio only when the player loads it; a device or downloaded track plays from its file.
 * [fromAutoplay] marks suggestions appended after the listener's own queue.
 */
fun Song.toMediaItem(fromAutoplay: Boolean = false): MediaItem {
    val extras = Bundle().apply {
        putString(KEY_ALBUM_ID, albumId)
        putString(KEY_ARTIST_ID, artistId)
        putString(KEY_DURATION, duration)
        putString(KEY_LOCAL_URI, localUri)
        putString(KEY_AUDIO_FORMAT, audioFormat)
        putString(KEY_RADIO_NAME, radioName)
        putString(KEY_SOURCE, playbackSource)
        putString(KEY_SOURCE_TYPE, playbackSourceType?.name)
        putString(KEY_SOURCE_ID, playbackSourceId)
        putString(KEY_SET_VIDEO_ID, setVideoId)
        putBoolean(KEY_EXPLICIT, isExplicit)
        putBoolean(KEY_FROM_AUTOPLAY, fromAutoplay)
    }
    val metadata = MediaMetadata.Builder()
        .setTitle(title)
        .setArtist(artist)
        .setAlbumTitle(albumName)
        .setArtworkUri(thumbnailUrl?.toUri())
        .setIsBrowsable(false)
        .setIsPlayable(true)
        .setExtras(extras)
        .build()
    return MediaItem.Builder()
        .setMediaId(videoId)
        .setUri(localUri ?: videoId)
        .setMediaMetadata(metadata)
        .build()
}

/** The song a queue entry was made from, with its queue context. */
fun MediaItem.toSong(): Song {
    val m = mediaMetadata
    val x = m.extras ?: Bundle.EMPTY
    return Song(
        videoId = mediaId,
        title = m.title?.toString().orEmpty(),
        artist = m.artist?.toString().orEmpty(),
        thumbnailUrl = m.artworkUri?.toString(),
        duration = x.getString(KEY_DURATION),
        albumName = m.albumTitle?.toString(),
        albumId = x.getString(KEY_ALBUM_ID),
        artistId = x.getString(KEY_ARTIST_ID),
        localUri = x.getString(KEY_LOCAL_URI),
        audioFormat = x.getString(KEY_AUDIO_FORMAT),
        radioName = x.getString(KEY_RADIO_NAME),
        playbackSource = x.getString(KEY_SOURCE),
        playbackSourceType = x.getString(KEY_SOURCE_TYPE)?.let { n -> PlaybackSourceType.entries.firstOrNull { it.name == n } },
        playbackSourceId = x.getString(KEY_SOURCE_ID),
        setVideoId = x.getString(KEY_SET_VIDEO_ID),
        isExplicit = x.getBoolean(KEY_EXPLICIT),
    )
}

/** Whether the entry is an autoplay suggestion rather than something the listener queued. */
val MediaItem.fromAutoplay: Boolean
    get() = mediaMetadata.extras?.getBoolean(KEY_FROM_AUTOPLAY) == true

/**
 * Where the autoplay suggestions after the current item begin (the queue's size when there are
 * none), so songs the listener adds play before them.
 */
fun autoplaySectionStart(player: Player): Int {
    val count = player.mediaItemCount
    val from = (player.currentMediaItemIndex + 1).coerceIn(0, count)
    return (from until count).firstOrNull { player.getMediaItemAt(it).fromAutoplay } ?: count
}

/** Replaces the queue with [songs] and plays from [startIndex]. */
fun playSongs(controller: MediaController, songs: List<Song>, startIndex: Int) {
    if (songs.isEmpty()) return
    controller.setMediaItems(songs.map { it.toMediaItem() }, startIndex.coerceIn(songs.indices), 0L)
    controller.prepare()
    controller.play()
}

/**
 * Tells the service that a radio is about to rewrite the queue, so it neither suggests autoplay
 * tracks nor saves the half-built queue until [commitRadioQueue].
 */
fun beginRadioQueue(controller: MediaController) {
    controller.sendCustomCommand(SessionCommand(ACTION_BEGIN_RADIO_QUEUE, Bundle.EMPTY), Bundle.EMPTY)
}

/**
 * A controller sends its player commands once the current message ends but a custom command at
 * once, so the commit is posted: it then reaches the service after the radio's queue edits, and
 * autoplay can't fill in behind a seed that is the last item only halfway through them.
 */
fun commitRadioQueue(controller: MediaController) {
    Handler(controller.applicationLooper).post {
        controller.sendCustomCommand(SessionCommand(ACTION_COMMIT_RADIO_QUEUE, Bundle.EMPTY), Bundle.EMPTY)
    }
}

/**
 * Up to [count] songs to play after [current], from the service's "up next" for it, leaving out
 * every song already in [queue]. They carry [current]'s radio and source.
 */
suspend fun loadAutoplayTracks(queue: List<Song>, current: Song, count: Int): Result<List<Song>> =
    YtMusicRepository.upNext(current.videoId).map { upNext ->
        val seen = queue.mapTo(hashSetOf(current.videoId)) { it.videoId }
        upNext.filter { seen.add(it.videoId) }
            .take(count)
            .map {
                it.copy(
                    radioName = current.radioName,
                    playbackSource = current.playbackSource,
                    playbackSourceType = current.playbackSourceType,
                    playbackSourceId = current.playbackSourceId,
                )
            }
    }

object QueueBuilder {
    private val SEPARATORS = Regex("\\s*(?:,|&|\\bfeat\\.?|\\bft\\.?|\\bx\\b)\\s*", RegexOption.IGNORE_CASE)

    /** The artists credited in an artist line ("A, B & C feat. D"), lower-cased. */
    fun artistSet(artist: String): Set<String> =
        artist.split(SEPARATORS).map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotEmpty() }.toSet()
}
