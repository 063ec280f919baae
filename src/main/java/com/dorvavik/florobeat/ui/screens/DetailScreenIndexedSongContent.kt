/*
 * Draws one row of a detail page's track list inside a lazy list: invoke takes a position, reads
 * the indexed song from items and renders a SongRow, then adds a divider when more rows follow.
 * The constructor values are shared by every row. A click sends the whole queue, with missing
 * artwork filled from the page, plus a start index to onSongClick.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorvavik.florobeat.data.model.DetailPage
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.isSameTrackAs
import com.dorvavik.florobeat.ui.components.ROW_DIVIDER_INSET
import com.dorvavik.florobeat.ui.components.SongRow
import com.dorvavik.florobeat.ui.theme.ArtworkPalette

/** Row content for one matching track of the detail page, with a divider below all but the last. */
class DetailScreenIndexedSongContent(
    private val items: List<IndexedValue<Song>>,
    private val currentSong: Song?,
    private val numbered: Boolean,
    private val page: DetailPage,
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val queue: List<Song>,
    private val onSongLongPress: (Song) -> Unit,
    private val onSongSwipe: (Song) -> Unit,
    private val originalTrackNumbers: Map<String, Int>,
    private val palette: ArtworkPalette,
    private val downloadedTint: Color?,
    private val isPlaying: Boolean,
    private val matches: List<Song>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        position: Int,
    ) {
        // entry.index is the song's index in its source list, which can differ from position when
        // items holds only part of that list.
        val entry = items[position]
        val song = entry.value
        val current = isSameTrackAs(song, currentSong)
        // Unnumbered rows fall back to the page thumbnail when the song has none; numbered rows
        // keep the song unchanged.
        val displaySong =
            if (!numbered) song.copy(thumbnailUrl = song.thumbnailUrl ?: page.thumbnailUrl)
            else song
        SongRow(
            song = displaySong,
            onClick = remember(page, entry, position, onSongClick, queue) {
                {
                    val tracks = queue.map { it.copy(thumbnailUrl = it.thumbnailUrl ?: page.thumbnailUrl) }
                    // Plays from entry.index when it falls inside the queue, otherwise from
                    // position; for example, index 5 with a 3-track queue starts at position.
                    onSongClick(tracks, if (entry.index in tracks.indices) entry.index else position)
                }
            },
            onLongPress = remember(onSongLongPress, song) { { onSongLongPress(song) } },
            onSwipe = remember(onSongSwipe, song) { { onSongSwipe(song) } },
            badgeColor = Color.Transparent,
            trackNumber = if (numbered) originalTrackNumbers[song.videoId] else null,
            secondaryTextColor = palette.onBackgroundVariant,
            downloadedTint = downloadedTint,
            isCurrent = current,
            isPlaying = current && isPlaying,
            equalizerTint = palette.accent,
        )
        // Bounded by matches, not items: with 4 matches, positions 0 to 2 get a divider.
        if (position < matches.lastIndex) {
            HorizontalDivider(
                Modifier
                    .padding(start = ROW_DIVIDER_INSET),
                0.5f.dp,
                palette.divider,
            )
        }
    }
}
