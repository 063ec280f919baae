package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.Song
import kotlin.collections.IndexedValue

/** Lazy list key for an indexed entry, taken from the given key function. */
class DetailScreenIndexedKey(
    private val key: (Int, IndexedValue<Song>) -> Any,
    private val items: List<IndexedValue<Song>>,
) : (Int) -> Any {
    /**
     * The key function gets the row position as well as the entry; position must be within items.
     */
    override fun invoke(position: Int): Any {
        return key(position, items[position])
    }
}
