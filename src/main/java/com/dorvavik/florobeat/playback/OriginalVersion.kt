package com.dorvavik.florobeat.playback

import android.content.Context
import android.content.SharedPreferences
import com.dorvavik.florobeat.data.LocalSongData
import com.dorvavik.florobeat.data.model.Song
import kotlinx.serialization.json.Json

/**
 * For a track switched to its audio-only version, the music video it replaced, so "Revert to
 * original" can bring the video back after a restart too.
 */
object OriginalVersion {
    private var prefs: SharedPreferences? = null
    private val originals = HashMap<String, Song>()

    fun init(context: Context) {
        prefs = context.getSharedPreferences("florobeat_original_versions", Context.MODE_PRIVATE).also { p ->
            p.all.forEach { (audioId, value) ->
                runCatching { Json.decodeFromString(LocalSongData.serializer(), value as String) }
                    .onSuccess { originals[audioId] = it.toSong() }
            }
        }
    }

    fun remember(audioId: String, original: Song) {
        originals[audioId] = original
        prefs?.edit()?.putString(audioId, Json.encodeToString(LocalSongData.serializer(), LocalSongData.from(original)))?.apply()
    }

    fun originalOf(audioId: String): Song? = originals[audioId]

    fun forget(audioId: String) {
        originals.remove(audioId)
        prefs?.edit()?.remove(audioId)?.apply()
    }
}
