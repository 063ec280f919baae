/*
 * Draws one library category chip in a lazy list. The class holds the list items, chip colors and
 * click callbacks, and its Content extension draws the chip at a given index. A tap hands the
 * captured data to LibraryChipClick, whose handler is remembered so that recomposition reuses it.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.LibraryPage
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.data.model.UiState

/**
 * Holds everything a chip needs, so the lazy list can call Content for each index without passing
 * these values again. Every index passed to Content must hold a LibraryCategoryChip.
 */
internal class LibraryChipItemContent(
    private val items: List<Any?>,
    private val chipBg: Color,
    private val chipBorder: Color,
    private val onShelfItemClick: (ShelfItem) -> Unit,
    private val state: UiState<LibraryPage>,
    private val localShelfItems: List<ShelfItem>,
    private val onShowAll: (HomeShelf) -> Unit
) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Unchecked cast: an index whose item is not a LibraryCategoryChip throws
        // ClassCastException, so only chip indices may reach here.
        val chip = items[index] as LibraryCategoryChip
        // A 38dp height with a 19dp corner radius gives fully rounded ends. Clip comes before
        // background so the fill follows the rounded shape.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .height(38.dp)
                .clip(RoundedCornerShape(19.dp))
                .background(chipBg)
                .border(1.dp, chipBorder, RoundedCornerShape(19.dp))
                .clickable(
                    onClick = remember(
                        chip,
                        onShelfItemClick,
                        state,
                        localShelfItems,
                        onShowAll
                    ) {
                        // The chip, callbacks, state and local shelf items are the remember keys,
                        // so a new handler is built only when one of them changes.
                        LibraryChipClick(chip, onShelfItemClick, state, localShelfItems, onShowAll)
                    }
                )
                .padding(horizontal = 14.dp),
            content = {
                Icon(
                    imageVector = chip.icon,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(
                    modifier = Modifier.width(8.dp)
                )
                Text(
                    text = chip.label,
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.Medium
                    )
                )
            }
        )
    }
}
