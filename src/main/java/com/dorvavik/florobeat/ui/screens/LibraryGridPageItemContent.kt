/*
 * Draws one lazy-grid cell by taking the item at the index and building click and long-press
 * handlers bound to it. It then renders a full-width ShelfCard, marked pinned when the item's
 * browse id is in pinnedPlaylists. Because pinnedPlaylists.value is read during composition, the
 * cell recomposes when that State changes.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.dorvavik.florobeat.data.model.ShelfItem

internal class LibraryGridPageItemContent(
    private val items: List<ShelfItem>,
    private val onItemClick: (ShelfItem) -> Unit,
    private val onItemLongPress: (ShelfItem) -> Unit,
    private val pinnedPlaylists: State<List<String>>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = this.items[index]
        // Keyed on the callback and the item, the handler object is reused across recompositions
        // until either changes, giving ShelfCard stable arguments.
        val onClick = remember(this.onItemClick, item) {
            LibraryGridPageItemClick(
                onItemClick = this.onItemClick,
                item = item
            )
        }
        val onLongPress = remember(this.onItemLongPress, item) {
            LibraryGridPageItemLongPress(this.onItemLongPress, item)
        }
        ShelfCard(
            item = item,
            onClick = onClick,
            onLongPress = onLongPress,
            modifier = Modifier.fillMaxWidth(),
            isPinned = item.browseId != null && this.pinnedPlaylists.value
                .contains(item.browseId)
        )
    }
}
