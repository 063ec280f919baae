package com.dorvavik.florobeat.data.sources

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.yield

/**
 * Ask [sources] for [request] in parallel and keep the best acceptable
 * stream, returning the winner alongside the source that provided it.
 *
 * Candidates that did NOT match the target (null stream) or were rejected
 * by [accept] are skipped rather than ending the search: a later source may
 * still offer an acceptable stream.
 *
 * Unless [waitForAll] is set, the search ends as soon as a round of finished
 * candidates has produced an acceptable result; the remaining candidates are
 * then cancelled.
 */
// Select each job as it completes instead of calling await() in the fixed
// launch order. Every finished candidate is removed from the list, so the
// next select only waits on the ones still running.
internal suspend fun bestAcross(
    sources: List<MusicSource>,
    target: TrackMatcher.Target,
    request: StreamRequest,
    waitForAll: Boolean,
    strictLength: Boolean,
    requireSharedArtist: Boolean,
    accept: (MusicSource, SourceStream) -> Boolean,
): Pair<MusicSource, SourceStream?>? = coroutineScope {
    val active = sources.map { source ->
        async {
            source to SourceResolver.matchAndStream(
                source,
                target,
                request,
                waitForAll,
                strictLength,
                requireSharedArtist,
            )
        }
    }.toMutableList()

    var best: Pair<MusicSource, SourceStream?>? = null
    try {
        while (active.isNotEmpty()) {
            // onAwait yields the Deferred itself so it can be removed from active by identity.
            val finished = select<Deferred<Pair<MusicSource, SourceStream?>>> {
                active.forEach { candidate ->
                    candidate.onAwait { candidate }
                }
            }
            // Let other candidates that are ready run to completion, so they
            // are collected in this round together with the selected one.
            yield()

            val finishedCandidates = buildList {
                add(finished)
                // The identity check keeps the selected candidate from being added twice.
                active.filterTo(this) { it !== finished && it.isCompleted }
            }
            active.removeAll(finishedCandidates.toSet())

            for (candidate in finishedCandidates) {
                // A candidate that failed rethrows here, which fails the whole search instead of
                // skipping that source.
                val (source, stream) = candidate.await()
                if (stream == null || !accept(source, stream)) continue
                // best stays null until an acceptable stream is kept, so the first one is compared
                // against a null format.
                if (SourceResolver.isBetter(stream.format, best?.second?.format)) {
                    best = source to stream
                }
            }
            // Without waitForAll, the first round with an acceptable result
            // ends the search.
            if (best != null && !waitForAll) return@coroutineScope best
        }
        // Null when no candidate offered an acceptable stream.
        best
    } finally {
        // Runs on early return, failure or cancellation alike; only unfinished candidates remain
        // in the list, so nothing already collected is cancelled.
        active.forEach { it.cancel() }
    }
}
