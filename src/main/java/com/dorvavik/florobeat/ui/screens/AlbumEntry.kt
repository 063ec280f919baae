/*
 * Immutable holder for an album or playlist entry: display fields, its songs, flags and key.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.Song

internal class AlbumEntry(
    val title: String,
    val artist: String,
    val thumbnailUrl: String?,
    val playlist: Boolean,
    val songs: List<Song>,
    val asked: Boolean,
    val key: String,
)
