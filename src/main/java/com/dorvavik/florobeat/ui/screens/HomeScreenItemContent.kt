/*
 * Renders the entry at a lazy-list index as a ShelfCard. The click callback is bound to that item
 * and its shelf, and the optional long-press callback to the item alone.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.ShelfItem

/** Renders one item of a home screen shelf as a [ShelfCard]. */
class HomeScreenItemContent(
    private val items: List<*>,
    private val onItemClick: (ShelfItem, HomeShelf) -> Unit,
    private val shelf: HomeShelf,
    private val onItemLongPress: ((ShelfItem) -> Unit)?,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if the entry at index is not a ShelfItem.
        val item = items[index] as ShelfItem
        // Recreated only when the callback, item or shelf changes, so ShelfCard receives the same
        // lambda across recompositions.
        val onShelfItemClick = remember(onItemClick, item, shelf) {
            { onItemClick(item, shelf) }
        }
        // Long press is only wired up when a handler was supplied
        val onLongPress = onItemLongPress?.let { longPress ->
            remember(longPress, item) {
                { longPress(item) }
            }
        }
        ShelfCard(
            item = item,
            onClick = onShelfItemClick,
            onLongPress = onLongPress,
        )
    }
}
