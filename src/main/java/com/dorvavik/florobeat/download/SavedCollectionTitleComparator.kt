/*
 * Orders saved collections by lowercased title, so titles that differ only in case compare as
 * equal.
 */
package com.dorvavik.florobeat.download

/**
 * Sorts collections by title A-to-Z, case-insensitively.
 */
class SavedCollectionTitleComparator : Comparator<SavedCollection> {
    override fun compare(a: SavedCollection, b: SavedCollection): Int =
        compareValues(a.title.lowercase(), b.title.lowercase())
}
