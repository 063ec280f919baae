package com.dorvavik.florobeat.playback

import com.dorvavik.florobeat.data.sources.SourceStream
import kotlinx.coroutines.Deferred

/** Waits for the lookup only when the given result is a failure; otherwise returns null. */
internal suspend fun awaitLookupIfFailed(
    result: Result<SourceStream>,
    lookup: Deferred<SourceStream>,
): SourceStream? = if (result.isSuccess) null else lookup.await()
