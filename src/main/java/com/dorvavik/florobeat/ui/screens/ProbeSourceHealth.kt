package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.sources.MusicSource
import com.dorvavik.florobeat.data.sources.SourceHealth

/**
 * Any exception from health() is reported as Unreachable rather than thrown.
 */
internal suspend fun probeSourceHealth(source: MusicSource): SourceHealth =
    runCatching { source.health() }
        .getOrElse { e -> SourceHealth.Unreachable(e.message ?: "Failed") }
