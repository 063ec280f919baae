package com.dorvavik.florobeat.download

import com.dorvavik.florobeat.data.model.Song

/**
 * The song's own artwork for the file.
 */
internal fun Downloads.trackArtwork(track: Song): MediaTagger.Artwork? = MediaTagger.artworkFor(track)
