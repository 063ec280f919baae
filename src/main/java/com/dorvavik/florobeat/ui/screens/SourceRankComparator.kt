/*
 * Orders source configs by the ascending rank of their kind.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.sources.SourceConfig

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class SourceRankComparator : Comparator<SourceConfig> {
    /**
     * Equal ranks return zero, so a stable sort keeps their prior order.
     */
    override fun compare(a: SourceConfig, b: SourceConfig): Int =
        compareValues(a.kind.rank, b.kind.rank)
}
