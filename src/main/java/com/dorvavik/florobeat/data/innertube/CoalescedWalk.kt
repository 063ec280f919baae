/*
 * Resolves a video's stream by calling the uncached resolver path directly.
 */
package com.dorvavik.florobeat.data.innertube

internal suspend fun coalescedWalk(videoId: String): StreamResolver.Stream = StreamResolver.resolveUncached(videoId)
