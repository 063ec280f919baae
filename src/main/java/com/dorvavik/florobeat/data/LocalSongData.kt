package com.dorvavik.florobeat.data

import com.dorvavik.florobeat.data.model.Song
import kotlinx.serialization.Serializable

/**
 * A song as the device stores it (liked songs, local playlists): what identifies and shows it.
 * The queue context and the per-playlist entry id are left out; they belong to one playback.
 */
@Serializable
data class LocalSongData(
    val videoId: String,
    val title: String,
    val artist: String,
    val thumbnailUrl: String? = null,
    val duration: String? = null,
    val albumName: String? = null,
    val albumId: String? = null,
    val artistId: String? = null,
    val localUri: String? = null,
) {
    fun toSong(): Song = Song(
        videoId = videoId,
        title = title,
        artist = artist,
        thumbnailUrl = thumbnailUrl,
        duration = duration,
        albumName = albumName,
        albumId = albumId,
        artistId = artistId,
        localUri = localUri,
    )

    companion object {
        fun from(song: Song) = LocalSongData(
            videoId = song.videoId,
            title = song.title,
            artist = song.artist,
            thumbnailUrl = song.thumbnailUrl,
            duration = song.duration,
            albumName = song.albumName,
            albumId = song.albumId,
            artistId = song.artistId,
            localUri = song.localUri,
        )
    }
}
