package com.dorvavik.florobeat.data

import kotlinx.serialization.Serializable

/** Serileştirilebilir yerel çalma listesi */
@Serializable
data class LocalPlaylistData(
    val id: String,
    val title: String,
    val createdAt: Long = System.currentTimeMillis(),
    val songs: List<LocalSongData> = emptyList()
)
