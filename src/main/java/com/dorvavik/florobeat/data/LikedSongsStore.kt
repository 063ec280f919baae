/*
 * Keeps the device-local list of liked songs in memory, publishes it through a StateFlow and
 * writes it to a JSON file after each real change. init must run first to set the file and load
 * any saved list; until then, add and remove change only memory because save has no file. Lookups
 * scan the current snapshot by videoId.
 */
package com.dorvavik.florobeat.data

import android.content.Context
import com.dorvavik.florobeat.data.model.Song
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Beğenilen şarkılar – cihaz içi.
 * JSON dosyası olarak saklanır, StateFlow ile yayınlanır.
 */
object LikedSongsStore {

    private val json = Json {
        // Lets older or newer files with extra fields still decode.
        ignoreUnknownKeys = true
        prettyPrint = false
    }

    private val _likedSongs = MutableStateFlow<List<LocalSongData>>(emptyList())
    val likedSongs: StateFlow<List<LocalSongData>> = _likedSongs.asStateFlow()

    private var file: File? = null

    fun init(context: Context) {
        file = File(context.filesDir, "melotify_liked_songs.json")
        load()
    }

    private fun load() {
        val f = file ?: return
        if (!f.exists()) return
        // A read or decode failure is swallowed and leaves the current list unchanged.
        runCatching {
            val list = json.decodeFromString(
                ListSerializer(LocalSongData.serializer()),
                f.readText()
            )
            _likedSongs.value = list
        }
    }

    private fun save() {
        val f = file ?: return
        // Write errors are swallowed, so memory and file can drift apart.
        runCatching {
            f.writeText(
                json.encodeToString(
                    ListSerializer(LocalSongData.serializer()),
                    _likedSongs.value
                )
            )
        }
    }

    fun add(song: Song) {
        // A second like of the same videoId is a no-op and skips the save.
        if (_likedSongs.value.any { it.videoId == song.videoId }) return
        // Prepending keeps the newest like at index 0.
        _likedSongs.value = listOf(LocalSongData.from(song)) + _likedSongs.value
        save()
    }

    fun remove(videoId: String) {
        if (_likedSongs.value.any { it.videoId == videoId }) {
            // filterNot drops every entry with that id, not just the first.
            _likedSongs.value = _likedSongs.value.filterNot { it.videoId == videoId }
            save()
        }
    }

    fun contains(videoId: String): Boolean =
        _likedSongs.value.any { it.videoId == videoId }

    fun getSongs(): List<Song> = _likedSongs.value.map { it.toSong() }

    fun songOf(videoId: String): Song? =
        _likedSongs.value.find { it.videoId == videoId }?.toSong()
}
