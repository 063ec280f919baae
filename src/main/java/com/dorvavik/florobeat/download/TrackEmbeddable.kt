package com.dorvavik.florobeat.download

import com.dorvavik.florobeat.data.model.Song

/**
 * Resolves the lyric to embed for [track], or null.
 */
internal suspend fun Downloads.trackEmbeddable(track: Song): LyricsTag.Embeddable? = LyricsTag.forTrack(track)
