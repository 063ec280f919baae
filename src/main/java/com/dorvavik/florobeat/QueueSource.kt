/*
 * Title, type and optional id that label where queued playback came from.
 */
package com.dorvavik.florobeat

import com.dorvavik.florobeat.data.model.PlaybackSourceType

internal data class QueueSource(
    val title: String,
    val type: PlaybackSourceType,
    val id: String? = null
)
