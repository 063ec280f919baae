/*
 * Binds one shelf item to a click callback so the pair can be passed around as a no-argument
 * action.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.ShelfItem

internal class ArtistShelfGridClickAction(
    private val onItemClick: (ShelfItem) -> Unit,
    private val item: ShelfItem,
) : () -> Unit {
    override fun invoke() = onItemClick(item)
}
