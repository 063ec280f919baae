/*
 * Renders the Discover item at an index as a ShelfCard, wiring the click and an optional
 * long-press through remembered wrappers.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.ShelfItem

class DiscoverItemContent(
    private val items: List<ShelfItem>,
    private val onItemClick: (ShelfItem, String) -> Unit,
    private val discoverShelf: HomeShelf,
    private val onItemLongPress: ((ShelfItem) -> Unit)?,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Keyed on the item, the callback and the shelf, so the same wrapper is reused across
        // recompositions until one of them changes.
        val onClickItem = remember(item, onItemClick, discoverShelf) {
            DiscoverItemClick(onItemClick, item, discoverShelf)
        }
        // Without a long-press callback the card gets null, not a wrapper that does nothing.
        val onLongPressItem: (() -> Unit)? = onItemLongPress?.let { cb ->
            remember(item, cb) { DiscoverItemLongPress(cb, item) }
        }
        ShelfCard(
            item = item,
            onClick = onClickItem,
            onLongPress = onLongPressItem,
        )
    }
}
