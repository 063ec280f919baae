package com.dorvavik.florobeat.data

import android.content.Context
import android.content.SharedPreferences
import com.dorvavik.florobeat.data.interest.InterestService
import com.dorvavik.florobeat.data.model.LikeStatus
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Thumbs-up / thumbs-down state of tracks, exposed as a single flow.
 *
 * Persisted to SharedPreferences so the state survives process death.
 */
object LikeState {

    private const val PREFS_NAME = "florobeat_local_likes"
    /**
     * Stays null until init runs. Until then writes are silently skipped and only the in-memory
     * state changes.
     */
    private var prefs: SharedPreferences? = null

    /**
     * videoId → artist, persisted alongside the likes and used to
     * attribute ratings to an artist.
     */
    private val artistCache = ConcurrentHashMap<String, String>()

    private val _overrides = MutableStateFlow<Map<String, LikeStatus>>(emptyMap())
    val overrides: StateFlow<Map<String, LikeStatus>> = _overrides.asStateFlow()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Restore persisted likes + artist cache on startup
        val restored = mutableMapOf<String, LikeStatus>()
        prefs?.all?.forEach { (key, value) ->
            if (key.startsWith("like_") && value is String) {
                val videoId = key.removePrefix("like_")
                when (value) {
                    "LIKE" -> restored[videoId] = LikeStatus.LIKE
                    "INDIFFERENT" -> restored[videoId] = LikeStatus.INDIFFERENT
                    "DISLIKE" -> restored[videoId] = LikeStatus.DISLIKE
                }
            } else if (key.startsWith("artist_") && value is String) {
                artistCache[key.removePrefix("artist_")] = value
            }
        }
        // An empty restore leaves any state already set in place. A non-empty one replaces it.
        if (restored.isNotEmpty()) {
            _overrides.value = restored
        }
    }

    fun rememberArtist(videoId: String, artist: String?) {
        if (!artist.isNullOrBlank()) {
            artistCache[videoId] = artist
            prefs?.edit()?.putString("artist_$videoId", artist)?.apply()
        }
    }

    fun artistOf(videoId: String): String? = artistCache[videoId]

    /**
     * Records a rating for a track, persists it and notifies the
     * interest service. The new value replaces any earlier one.
     */
    fun set(videoId: String, status: LikeStatus, artist: String? = null) {
        // Builds a new map rather than mutating, so collectors see a fresh value and earlier
        // snapshots stay unchanged.
        _overrides.value = _overrides.value + (videoId to status)
        if (!artist.isNullOrBlank()) {
            artistCache[videoId] = artist
            prefs?.edit()?.putString("artist_$videoId", artist)?.apply()
        }

        // Persist to SharedPreferences
        prefs?.edit()?.apply {
            // INDIFFERENT deletes the stored key instead of writing it, so after a restart the
            // track has no entry at all. In memory it stays in the map as INDIFFERENT.
            if (status == LikeStatus.INDIFFERENT) {
                remove("like_$videoId")
            } else {
                putString("like_$videoId", status.name)
            }
            apply()
        }

        // Let the interest service know about the rating change.
        InterestService.notifyRatingChanged(
            artist ?: artistCache[videoId],
            status == LikeStatus.LIKE,
        )
    }

    /**
     * Adopts a stated status unless the track already has an entry.
     * Null and INDIFFERENT are ignored.
     */
    fun rememberStated(videoId: String, stated: LikeStatus?, artist: String? = null) {
        // containsKey also counts INDIFFERENT entries made by set, so a reset track ignores stated
        // values until the next restart.
        if (stated != null && stated != LikeStatus.INDIFFERENT &&
            !_overrides.value.containsKey(videoId)
        ) {
            set(videoId, stated, artist)
        }
    }

    /**
     * Marks every given track as liked. Existing states (including
     * dislikes) are never overwritten.
     */
    fun seedLiked(videoIds: Set<String>) {
        if (videoIds.isEmpty()) return
        val current = _overrides.value.toMutableMap()
        videoIds.forEach { id -> current.putIfAbsent(id, LikeStatus.LIKE) }
        // Only emits and refreshes interests when at least one id was new. Seeded likes are not
        // written to SharedPreferences here.
        if (current != _overrides.value) {
            _overrides.value = current
            InterestService.refreshInterests()
        }
    }

    fun clear() {
        _overrides.value = emptyMap()
        // Clears the whole preferences file, removing both like_ and artist_ keys.
        prefs?.edit()?.clear()?.apply()
        artistCache.clear()
        InterestService.refreshInterests()
    }

}
