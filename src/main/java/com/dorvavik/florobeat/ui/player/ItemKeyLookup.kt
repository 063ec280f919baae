/*
 * Returns key(index, items[index]), so an index outside items throws IndexOutOfBoundsException.
 */
package com.dorvavik.florobeat.ui.player

import com.dorvavik.florobeat.data.model.Song

class ItemKeyLookup(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
