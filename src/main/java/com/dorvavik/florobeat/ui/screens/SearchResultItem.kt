/*
 * Draws one lazy-list row of search results: the item at the given index becomes a song row or a
 * browse row, each tap or gesture is passed to the matching callback, and an inset divider follows
 * unless the row is the section's last.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvavik.florobeat.data.model.BrowseItem
import com.dorvavik.florobeat.data.model.SearchResult
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.ui.components.ROW_DIVIDER_INSET
import com.dorvavik.florobeat.ui.components.SongRow

internal class SearchResultItem(
    private val items: List<SearchResult>,
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val tracks: List<Song>,
    private val onSongLongPress: (Song) -> Unit,
    private val onSongSwipe: (Song) -> Unit,
    private val onBrowseClick: (BrowseItem) -> Unit,
    private val onBrowseLongPress: ((BrowseItem) -> Unit)?,
    private val section: SearchSection,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // A tapped track plays from its position in tracks; indexOf returns -1 for a song missing
        // from that list, and coerceAtLeast turns that into 0, so playback starts at the first
        // track. Browse long-press is attached only when onBrowseLongPress is non-null, and
        // TopTrack results draw nothing here.
        when (val r = items[i]) {
            is SearchResult.Track -> SongRow(
                song = r.song,
                onClick = {
                    val idx = tracks.indexOf(r.song).coerceAtLeast(0)
                    onSongClick(tracks, idx)
                },
                onLongPress = { onSongLongPress(r.song) },
                onSwipe = { onSongSwipe(r.song) },
            )
            is SearchResult.Browse -> BrowseRow(
                item = r.item,
                onClick = { onBrowseClick(r.item) },
                onLongClick = onBrowseLongPress?.let { f -> { f(r.item) } },
            )
            is SearchResult.TopTrack -> Unit
        }
        // Dividers go only between rows: with three section rows, lastIndex is 2, so rows 0 and 1
        // get one and row 2 does not.
        if (i < section.rows.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(start = ROW_DIVIDER_INSET),
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outline,
            )
        }
    }
}
