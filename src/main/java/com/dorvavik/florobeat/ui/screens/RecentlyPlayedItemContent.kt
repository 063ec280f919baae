/*
 * Renders the recently played item at an index as a RecentlyPlayedCard, marking whether it is the
 * one now playing and wiring the click and an optional long-press through remembered wrappers.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.ShelfItem

class RecentlyPlayedItemContent(
    private val items: List<ShelfItem>,
    private val currentlyPlayingId: String?,
    private val onItemClick: (ShelfItem, String) -> Unit,
    private val displayRecents: HomeShelf,
    private val onItemLongPress: ((ShelfItem) -> Unit)?,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // The null check matters: without it, an item with no videoId would count as playing
        // whenever currentlyPlayingId is also null.
        val isPlaying = item.videoId != null && item.videoId == currentlyPlayingId
        // Reused across recompositions until the item, the callback or the shelf changes.
        val onClickItem = remember(item, onItemClick, displayRecents) {
            RecentlyPlayedItemClick(onItemClick, item, displayRecents)
        }
        val onLongPressItem: (() -> Unit)? = onItemLongPress?.let { cb ->
            remember(item, cb) { RecentlyPlayedItemLongPress(cb, item) }
        }
        RecentlyPlayedCard(
            item = item,
            isCurrentlyPlaying = isPlaying,
            onClick = onClickItem,
            onLongPress = onLongPressItem,
        )
    }
}
