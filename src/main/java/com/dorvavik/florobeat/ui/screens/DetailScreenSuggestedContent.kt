/*
 * Draws one suggested song as a SuggestedSongRow in a lazy list, with click, long-press and add
 * callbacks bound to that song, and a thin divider below it while later suggestions remain. A
 * click passes the whole suggested list and this row's index to onSongClick, so the same index
 * both reads items and addresses suggested.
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
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.ui.components.ROW_DIVIDER_INSET
import com.dorvavik.florobeat.ui.theme.ArtworkPalette

/** Row content for one suggested song, with a divider below all but the last. */
class DetailScreenSuggestedContent(
    private val items: List<Song>,
    private val palette: ArtworkPalette,
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val suggested: List<Song>,
    private val onSongLongPress: (Song) -> Unit,
    private val onAddSuggested: (Song) -> Unit,
    private val downloadedTint: Color?,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val song = items[index]
        // Each callback is remembered against the values it captures, so it is rebuilt only when
        // one of them changes.
        SuggestedSongRow(
            song = song,
            palette = palette,
            onClick = remember(onSongClick, suggested, index) { { onSongClick(suggested, index) } },
            onLongPress = remember(onSongLongPress, song) { { onSongLongPress(song) } },
            onAdd = remember(onAddSuggested, song) { { onAddSuggested(song) } },
            downloadedTint = downloadedTint,
        )
        // With 3 suggestions, lastIndex is 2, so rows 0 and 1 get a divider and the last row has
        // none.
        if (index < suggested.lastIndex) {
            HorizontalDivider(
                Modifier
                    .padding(start = ROW_DIVIDER_INSET),
                0.5f.dp,
                palette.divider,
            )
        }
    }
}
