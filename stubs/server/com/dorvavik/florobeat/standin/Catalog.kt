// Stand-in data for YouTube Music: the catalogue the stand-in InnerTube endpoints answer from
// (catalog.json beside this file), plus the signed-in account's state that edits change.
package com.dorvavik.florobeat.standin

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class Artist(val id: String, val name: String, val subscribers: String, val monthly: String, val description: String)

@Serializable
data class Album(val id: String, val playlistId: String, val title: String, val artist: String, val year: String, val kind: String)

@Serializable
data class Track(
    val id: String,
    val title: String,
    val album: String,
    val seconds: Int,
    val plays: Long,
    /** Every format is offered only behind a signature cipher, which the app's own client can't read. */
    val ciphered: Boolean = false,
    /** Formats are offered but their URLs answer 403. */
    val unreachable: Boolean = false,
    /** Rows carry the explicit badge. */
    val explicit: Boolean = false,
)

/** A playlist entry: the video and its id inside this playlist. */
@Serializable
data class Entry(val videoId: String, val setVideoId: String)

@Serializable
data class Playlist(
    val id: String,
    var title: String,
    val author: String,
    val songs: List<String> = emptyList(),
    val owned: Boolean = false,
    val privacy: String = "PUBLIC",
) {
    @kotlinx.serialization.Transient
    val entries: MutableList<Entry> = songs.mapIndexed { i, v -> Entry(v, "$id-$i") }.toMutableList()
}

@Serializable
data class Mood(val title: String, val section: String, val color: Long, val playlists: List<String>)

@Serializable
data class Account(
    val name: String,
    val channelId: String,
    val cookie: String,
    val datasyncId: String,
    val liked: MutableList<String>,
    val savedPlaylists: MutableList<String>,
    val savedAlbums: MutableList<String>,
    val subscriptions: MutableList<String>,
    val history: MutableList<String>,
    val disliked: MutableList<String> = mutableListOf(),
)

@Serializable
class Catalog(
    val artists: List<Artist>,
    val albums: List<Album>,
    val songs: List<Track>,
    /** Music videos beside their recordings (album: the recording's, for the artist): found by search, played like songs. */
    val videos: List<Track> = emptyList(),
    val playlists: MutableList<Playlist>,
    val moods: List<Mood>,
    val account: Account,
) {
    fun artist(id: String) = artists.firstOrNull { it.id == id }
    fun album(id: String) = albums.firstOrNull { it.id == id || it.playlistId == id }
    fun song(id: String) = (songs + videos).firstOrNull { it.id == id }
    fun playlist(id: String) = playlists.firstOrNull { it.id == id.removePrefix("VL") }
    fun albumOf(t: Track) = album(t.album)!!
    fun artistOf(t: Track) = artist(albumOf(t).artist)!!
    fun tracksOf(a: Album) = songs.filter { it.album == a.id }

    /** The account's SAPISID, which signed-in requests hash into their Authorization header. */
    val sapisid: String get() = account.cookie.split(';').first { it.trim().startsWith("SAPISID=") }.substringAfter('=')

    companion object {
        fun load(): Catalog {
            val text = Catalog::class.java.getResourceAsStream("catalog.json")!!.bufferedReader().readText()
            return Json { ignoreUnknownKeys = true }.decodeFromString(serializer(), text)
        }
    }
}
