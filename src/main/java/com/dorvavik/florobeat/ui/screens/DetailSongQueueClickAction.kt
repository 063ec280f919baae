/*
 * Passes a song queue and a start index to the song-click callback when a detail-page song is
 * clicked.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.BrowseType
import com.dorvavik.florobeat.data.model.DetailPage
import com.dorvavik.florobeat.data.model.Song

internal class DetailSongQueueClickAction(
    private val page: DetailPage,
    private val entry: IndexedValue<Song>,
    private val position: Int,
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val queue: List<Song>,
) : () -> Unit {
    override fun invoke() {
        // Playlist pages use the entry's own index and other pages use position: entry index 5
        // with position 2 gives 5 on a playlist and 2 elsewhere.
        val startIndex: Int = if (page.type == BrowseType.PLAYLIST) entry.index else position
        onSongClick(queue, startIndex)
    }
}
