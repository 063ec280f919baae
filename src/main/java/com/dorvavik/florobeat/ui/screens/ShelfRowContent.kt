/*
 * Renders one home shelf per list index as a heading above a horizontal row of cards. Callbacks
 * passed to the class are wrapped in remembered lambdas per shelf or item, so the lambdas stay the
 * same objects across recompositions while their keys are unchanged.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.ui.components.PAGE_GUTTER
import com.dorvavik.florobeat.ui.theme.ArtworkPalette

/** Item content of the shelves list: a heading and a row with at most five of the shelf's items.
 *  The heading offers "show all" only when the shelf has more than five items. */
class ShelfRowContent(
    private val shelves: List<HomeShelf>,
    private val palette: ArtworkPalette,
    private val onActiveShelfChange: (HomeShelf) -> Unit,
    private val onSectionItemClick: (ShelfItem) -> Unit,
    private val onSectionItemLongPress: ((ShelfItem) -> Unit)?,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within shelves, or the list lookup throws.
        val shelf = shelves[index]
        // Keyed on the item list, so the cap is recomputed only when that list changes; eight
        // items show the first five, three items show all three.
        val shownItems = remember(shelf.items) { if (shelf.items.size > 5) shelf.items.take(5) else shelf.items }
        Column(Modifier.padding(top = 22.dp)) {
            // With exactly five items the heading gets null and offers no show-all action.
            SectionHeading(
                shelf.title,
                palette,
                if (shelf.items.size > 5) remember(onActiveShelfChange, shelf) { { onActiveShelfChange(shelf) } } else null,
            )
            LazyRow(
                contentPadding = PaddingValues(horizontal = PAGE_GUTTER),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // A card gets no long-press action when no long-press handler was given.
                items(shownItems) { item ->
                    SectionCard(
                        item,
                        palette,
                        remember(onSectionItemClick, item) { { onSectionItemClick(item) } },
                        onLongClick = onSectionItemLongPress?.let { longPress ->
                            remember(longPress, item) { { longPress(item) } }
                        },
                    )
                }
            }
        }
    }
}
