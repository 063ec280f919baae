package com.dorvavik.florobeat.ui.player

import kotlin.math.abs
import kotlin.math.max

/**
 * Keeps the displayed position from moving backward when a reported position arrives. Small
 * differences merge monotonically; larger differences jump to the reported position.
 */
fun reconcileLyricPosition(displayedMs: Long, reportedMs: Long): Long =
    if (abs(displayedMs - reportedMs) <= 250L) {
        // Within 250 ms the later value wins, e.g. displayed 1000 and reported 900 stays 1000.
        max(displayedMs, reportedMs)
    } else {
        reportedMs
    }
