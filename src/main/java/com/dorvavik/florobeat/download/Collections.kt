package com.dorvavik.florobeat.download

import com.dorvavik.florobeat.data.model.Song
import kotlinx.serialization.Serializable

/** A downloaded album or playlist as recorded: its browse id, title, cover and tracks in order. */
@Serializable
data class SavedCollection(
    val id: String,
    val title: String,
    val thumbnailUrl: String? = null,
    val videoIds: List<String> = emptyList(),
)

/** A saved collection with those of its tracks whose files are on the device, for the library. */
data class DownloadedCollection(
    val id: String,
    val title: String,
    val thumbnailUrl: String?,
    val songs: List<Song>,
) {
    /** The detail page's id; [Downloads.recordIdOf] maps it back to [id]. */
    val browseId: String get() = Downloads.COLLECTION_PREFIX + id
}
