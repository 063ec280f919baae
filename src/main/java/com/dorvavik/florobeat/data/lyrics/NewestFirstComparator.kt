/*
 * Orders files by last-modified time, newest first, by swapping the arguments to compareValues.
 */
package com.dorvavik.florobeat.data.lyrics

import java.io.File

import kotlin.comparisons.compareValues

internal class NewestFirstComparator : Comparator<File> {
    override fun compare(left: File, right: File): Int =
        compareValues(right.lastModified(), left.lastModified())
}
