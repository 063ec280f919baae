package com.dorvavik.florobeat.data.sources

import com.dorvavik.florobeat.data.model.Song

/*
 * Candidate search run against a single source.
 */

internal suspend fun matchAndStreamCandidates(source: MusicSource, query: String, waitForAll: Boolean): List<Song> = source.search(query, 15, waitForAll)
