package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.Song
import kotlin.collections.IndexedValue

/** Content type for indexed entries; every entry has none. */
class DetailScreenIndexedNullContentType(
    private val items: List<IndexedValue<Song>>,
) : (Int) -> Any? {
    override fun invoke(position: Int): Any? {
        // The list is indexed so a position out of range still throws before null is returned.
        items[position]
        return null
    }
}
