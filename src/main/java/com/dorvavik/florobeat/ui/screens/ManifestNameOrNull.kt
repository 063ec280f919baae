/*
 * Returns an addon's manifest name, or null for non-addon sources or any thrown exception.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.sources.AddonSource
import com.dorvavik.florobeat.data.sources.MusicSource

internal suspend fun manifestNameOrNull(source: MusicSource): String? =
    runCatching {
        (source as AddonSource).manifestName()
    }.getOrNull()
