package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.sources.SourceConfig
import com.dorvavik.florobeat.data.sources.SourceHealth
import com.dorvavik.florobeat.data.sources.SourceRegistry
import kotlinx.coroutines.CancellationException

/**
 * Any failure but a cancellation becomes Unreachable with the exception message, or "Failed" if it
 * has none.
 */
internal suspend fun probeCandidateHealth(config: SourceConfig): SourceHealth =
    runCatching { SourceRegistry.probeCandidate(config) }
        .getOrElse { e -> if (e is CancellationException) throw e else SourceHealth.Unreachable(e.message ?: "Failed") }
