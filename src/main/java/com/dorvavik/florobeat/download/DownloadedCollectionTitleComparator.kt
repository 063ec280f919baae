package com.dorvavik.florobeat.download

import java.util.Locale

/** Default A–Z ordering (case-insensitive, [Locale.ROOT]). */
internal class DownloadedCollectionTitleComparator : Comparator<DownloadedCollection> {
    /**
     * Locale.ROOT keeps the order the same whatever the device language.
     */
    override fun compare(a: DownloadedCollection, b: DownloadedCollection) = compareValues(
        a.title.lowercase(Locale.ROOT),
        b.title.lowercase(Locale.ROOT),
    )
}
