package com.dorvavik.florobeat.ui.player

import com.dorvavik.florobeat.data.model.Song

class ItemTypeLookup(
    private val items: List<Song>,
) : (Int) -> Any? {
    // Items have no content type; the index is still read from the list.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here, the same as in the key lookup.
        items[index]
        return null
    }
}
