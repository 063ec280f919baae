/*
 * Binds a suggested-song list and one index to the song-click callback, passing both to it when
 * invoked.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.Song

internal class DetailSuggestedClickAction(
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val suggested: List<Song>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onSongClick(suggested, index)
}
