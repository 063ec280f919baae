/*
 * Draws one lazy-list item for a shelf by taking the item at the index. It remembers click and
 * long-press handlers keyed on the callback and the item, so recomposition reuses them, and then
 * shows a ShelfCard. Unlike the grid page cell, pinnedPlaylists is a plain list, so pinned marks
 * change only when a new instance is built with a new list.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dorvavik.florobeat.data.model.ShelfItem

internal class LibraryGridShelfItemContent(
    private val items: List<ShelfItem>,
    private val onItemClick: (ShelfItem) -> Unit,
    private val onItemLongPress: (ShelfItem) -> Unit,
    private val pinnedPlaylists: List<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = this.items[index]
        val onClick = remember(this.onItemClick, item) {
            LibraryGridShelfItemClick(
                onItemClick = this.onItemClick,
                item = item
            )
        }
        val onLongPress = remember(this.onItemLongPress, item) {
            LibraryGridShelfItemLongPress(
                onItemLongPress = this.onItemLongPress,
                item = item
            )
        }
        ShelfCard(
            item = item,
            onClick = onClick,
            onLongPress = onLongPress,
            isPinned = item.browseId != null && this.pinnedPlaylists.contains(item.browseId)
        )
    }
}
