package com.dorvavik.florobeat.data.listentogether

import com.dorvavik.florobeat.data.model.Song
import kotlinx.serialization.Serializable

/** One queue item as the party shares it: what a member needs to play and show the same song. */
@Serializable
data class PartyTrack(
    val videoId: String,
    val title: String = "",
    val artist: String = "",
    val thumbnailUrl: String? = null,
    val duration: String? = null,
)

fun Song.toPartyTrack() = PartyTrack(videoId, title, artist, thumbnailUrl, duration)

fun PartyTrack.toSong() = Song(videoId, title, artist, thumbnailUrl, duration)
