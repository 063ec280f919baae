/*
 * Renders the entry at a lazy-list index as a ShelfCard, wrapping the click and optional
 * long-press callbacks in action objects bound to that item.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dorvavik.florobeat.data.model.ShelfItem

/** Renders one item of a shelf as a [ShelfCard]. */
class ShelfItemContent(
    private val items: List<*>,
    private val onItemClick: (ShelfItem) -> Unit,
    private val onItemLongPress: ((ShelfItem) -> Unit)?,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if the entry at index is not a ShelfItem.
        val item = items[index] as ShelfItem
        // Remembered per callback and item, so ShelfCard receives the same action instance across
        // recompositions until either changes.
        val onShelfItemClick = remember(onItemClick, item) {
            ShelfItemClickAction(onItemClick, item)
        }
        // Long press is only wired up when a handler was supplied
        val onShelfItemLongPress = onItemLongPress?.let { longPress ->
            remember(longPress, item) {
                ShelfItemLongClickAction(longPress, item)
            }
        }
        ShelfCard(
            item = item,
            onClick = onShelfItemClick,
            onLongPress = onShelfItemLongPress,
        )
    }
}
