package com.dorvavik.florobeat.playback

import android.content.Context
import com.dorvavik.florobeat.data.LocalSongData
import com.dorvavik.florobeat.data.model.Song
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/** The queue as it was when playback last stopped, restored when the service next starts. */
object LastPlayed {
    @Serializable
    data class Queue(val songs: List<LocalSongData>, val index: Int, val positionMs: Long)

    private val json = Json { ignoreUnknownKeys = true }
    private var file: File? = null

    fun init(context: Context) {
        file = File(context.filesDir, "last_played_queue.json")
    }

    fun save(songs: List<Song>, index: Int, positionMs: Long) {
        val f = file ?: return
        runCatching {
            if (songs.isEmpty()) f.delete()
            else f.writeText(json.encodeToString(Queue.serializer(), Queue(songs.map(LocalSongData::from), index, positionMs)))
        }
    }

    /** The saved queue, or null when there is none or it cannot be read. */
    fun load(): Queue? = file?.takeIf { it.exists() }?.let { f ->
        runCatching { json.decodeFromString(Queue.serializer(), f.readText()) }.getOrNull()?.takeIf { it.songs.isNotEmpty() }
    }
}
