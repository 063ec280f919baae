/*
 * Binds one shelf item to a long-press callback so the pair can be passed around as a no-argument
 * action.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.ShelfItem

internal class ArtistShelfGridLongPressAction(
    private val onItemLongPress: (ShelfItem) -> Unit,
    private val item: ShelfItem,
) : () -> Unit {
    override fun invoke() = onItemLongPress(item)
}
