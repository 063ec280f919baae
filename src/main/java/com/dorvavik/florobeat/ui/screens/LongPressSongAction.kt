/*
 * Wraps a song long-press callback as a no-argument action bound to one song.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.Song

internal class LongPressSongAction(
    private val onSongLongPress: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    override fun invoke() = onSongLongPress(song)
}
