/*
 * Requests translations two batches at a time, waiting for each pair before starting the next, and
 * returns the answers in batch order; any failed request fails the whole call.
 */
package com.dorvavik.florobeat.data.lyrics

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun translateBatches(
    batches: List<LyricsTranslation.Batch>,
    target: String
): List<LyricsTranslation.BatchAnswer> =
    coroutineScope {
        val answers = mutableListOf<LyricsTranslation.BatchAnswer>()
        for (chunk in batches.chunked(2)) {
            chunk.map { batch -> async { LyricsTranslation.requestBatch(batch, target) } }
                .awaitAll()
                .also(answers::addAll)
        }
        answers
    }
