package com.dorvavik.florobeat.playback

import com.dorvavik.florobeat.data.innertube.StreamResolver

/**
 * Resolves a track's stream URL, wrapped in Result so a failure reaches the
 * caller as a value instead of being thrown.
 */
internal suspend fun resolveFallbackTask(videoId: String): Result<String> =
    runCatching { StreamResolver.resolve(videoId) }
