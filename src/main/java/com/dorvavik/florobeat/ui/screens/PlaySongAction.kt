package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.Song

/** Plays [song] from the queue [top], at its position in that queue. */
internal class PlaySongAction(
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val top: List<Song>,
    private val song: Song,
) : () -> Unit {
    /**
     * indexOf gives the first match, so a duplicated song plays from its first copy; a song not in
     * [top] gives -1.
     */
    override fun invoke() = onSongClick(top, top.indexOf(song))
}
