package com.dorvavik.florobeat.download

import java.util.Locale

/** Default A–Z ordering (case-insensitive, [Locale.ROOT]). */
internal class DownloadedCollectionTitleComparator<T> : Comparator<T> {
    /**
     * Casts each element to DownloadedCollection; Locale.ROOT keeps the order the same whatever
     * the device language.
     */
    override fun compare(a: T, b: T) = compareValues(
        (a as DownloadedCollection).title.lowercase(Locale.ROOT),
        (b as DownloadedCollection).title.lowercase(Locale.ROOT),
    )
}
