/*
 * Keeps the user's locally created playlists in memory as a StateFlow and mirrors them to a JSON
 * file in the app's files directory. Call init first: it sets the file and loads any saved list.
 * Every change builds a new list, publishes it to observers and then rewrites the whole file.
 * toUserPlaylists converts the list into UserPlaylist entries, using a local browse id.
 */
package com.dorvavik.florobeat.data

import android.content.Context
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.UserPlaylist
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object LocalPlaylistStore {
    private const val FILE_NAME = "melotify_local_playlists.json"
    /**
     * Stays null until init; while null, load and save return at once, so changes live only in
     * memory.
     */
    private var file: File? = null
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = false
    }

    private val _playlists = MutableStateFlow<List<LocalPlaylistData>>(emptyList())
    val playlists: StateFlow<List<LocalPlaylistData>> = _playlists.asStateFlow()

    fun init(context: Context) {
        file = File(context.filesDir, FILE_NAME)
        load()
    }

    private fun load() {
        val f = file ?: return
        if (!f.exists()) return
        runCatching {
            val raw = f.readText()
            // A corrupt or unreadable file is moved aside, so the list keeps its current value (empty
            // on first init) and the next save does not overwrite the saved playlists.
            val data = json.decodeFromString<List<LocalPlaylistData>>(raw)
            _playlists.value = data
        }.onFailure { f.renameTo(File(f.path + ".unreadable")) }
    }

    private fun save() {
        val f = file ?: return
        runCatching {
            // Write errors are swallowed, so the in-memory list can be ahead of the file.
            f.writeText(json.encodeToString(_playlists.value))
        }
    }

    fun createPlaylist(title: String, initialSong: Song? = null): LocalPlaylistData {
        // The id is "local_" plus the first 8 characters of a random UUID; it is not checked
        // against existing ids.
        val id = "local_${UUID.randomUUID().toString().take(8)}"
        val p = LocalPlaylistData(
            id = id,
            title = title,
            songs = initialSong?.let { listOf(LocalSongData.from(it)) } ?: emptyList()
        )
        // New playlists go to the front, so the list runs newest first.
        _playlists.value = listOf(p) + _playlists.value
        save()
        return p
    }

    fun addSong(playlistId: String, song: Song) {
        _playlists.value = _playlists.value.map { p ->
            if (p.id == playlistId && p.songs.none { it.videoId == song.videoId }) {
                p.copy(songs = p.songs + LocalSongData.from(song))
            } else p
        }
        save()
    }

    fun removeSong(playlistId: String, videoId: String) {
        _playlists.value = _playlists.value.map { p ->
            if (p.id == playlistId) p.copy(songs = p.songs.filter { it.videoId != videoId })
            else p
        }
        save()
    }

    fun deletePlaylist(playlistId: String) {
        _playlists.value = _playlists.value.filter { it.id != playlistId }
        save()
    }

    fun renamePlaylist(playlistId: String, newTitle: String) {
        _playlists.value = _playlists.value.map { p ->
            if (p.id == playlistId) p.copy(title = newTitle) else p
        }
        save()
    }

    fun getPlaylist(playlistId: String): LocalPlaylistData? {
        return _playlists.value.find { it.id == playlistId }
    }

    fun toUserPlaylists(): List<UserPlaylist> {
        return _playlists.value.map { p ->
            UserPlaylist(
                playlistId = p.id, browseId = "local:user_playlist:${p.id}",
                title = p.title,
                subtitle = "${p.songs.size} song${if (p.songs.size != 1) "s" else ""}",
                thumbnailUrl = p.songs.firstOrNull()?.thumbnailUrl
            )
        }
    }
}
