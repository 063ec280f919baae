package com.dorvavik.florobeat.data.listentogether

import kotlinx.serialization.Serializable

/** The party-shared queue snapshot: the item list plus the active index. */
@Serializable
data class PartyQueue(
    val seq: Long = 0L,
    val index: Int = -1,
    val items: List<PartyTrack> = emptyList(),
)
