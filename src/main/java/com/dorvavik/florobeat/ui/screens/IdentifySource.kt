/*
 * Resolves the trimmed base URL through the registry and returns any thrown exception as a failed
 * Result.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.runtime.MutableState

import com.dorvavik.florobeat.data.sources.SourceConfig
import com.dorvavik.florobeat.data.sources.SourceRegistry

internal suspend fun identifySource(
    config: SourceConfig,
    baseUrl: MutableState<String>,
    isNew: Boolean,
): Result<SourceConfig> =
    runCatching {
        val url = baseUrl.value.trim()
        // Passes the existing config only when editing; new entries pass null.
        SourceRegistry.identify(url, config.takeIf { !isNew })
    }.getOrElse { e -> Result.failure(e) }
