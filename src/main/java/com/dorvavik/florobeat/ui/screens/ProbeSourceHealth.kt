package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.sources.MusicSource
import com.dorvavik.florobeat.data.sources.SourceHealth
import kotlinx.coroutines.CancellationException

/**
 * Any exception from health() but a cancellation is reported as Unreachable rather than thrown.
 */
internal suspend fun probeSourceHealth(source: MusicSource): SourceHealth =
    runCatching { source.health() }
        .getOrElse { e -> if (e is CancellationException) throw e else SourceHealth.Unreachable(e.message ?: "Failed") }
