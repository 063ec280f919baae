/*
 * Helpers for the downloads list: one derives a row's two dates, the other picks a quality label
 * for a stream format.
 */
package com.dorvavik.florobeat.download

import com.dorvavik.florobeat.data.sources.StreamFormat

/**
 * The two dates a downloads row can show, both in epoch seconds.
 *
 *  - `addedAt` is the persisted time, falling back to the file's timestamp when none was persisted.
 *  - `downloadedAt` is the file's timestamp.
 *
 * A null or non-positive file timestamp is treated as no timestamp at all rather than allowed
 * through as a 1970 date.
 */
fun resolvedDownloadDates(persistedAddedSeconds: Long?, fileModifiedMillis: Long?): Pair<Long?, Long?> {
    // Integer division truncates to whole seconds, so 1999 ms becomes 1. A value of zero or less
    // becomes null.
    val downloadedAt: Long? = fileModifiedMillis?.takeIf { it > 0L }?.let { it / 1000L }
    val addedAt: Long? = persistedAddedSeconds ?: downloadedAt

    return addedAt to downloadedAt
}

/**
 * The quality a download saves to the device, as a short label - or null when there is nothing
 * worth calling out, which is the general case.
 *
 * Only Dolby Atmos and FLAC are marked; every other codec is left unmarked.
 */
internal fun StreamFormat.downloadBadge(): String? = when {
    // This is checked first, so an Atmos stream is labelled DOLBY even when its codec is FLAC.
    isDolbyAtmos -> "DOLBY"
    codec.equals("flac", ignoreCase = true) || codec.equals("x-flac", ignoreCase = true) -> "FLAC"
    else -> null
}
