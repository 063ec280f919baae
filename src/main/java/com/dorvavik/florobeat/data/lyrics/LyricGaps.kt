package com.dorvavik.florobeat.data.lyrics

/**
 * Instrumental stretches of at least this many milliseconds get a row of their
 * own.
 */
const val MIN_GAP_MS = 4000L

/** Returns a copy with instrumental gap rows ([LyricLine.isGap]) filled into long silences. */
fun List<LyricLine>.withInstrumentalGaps(): List<LyricLine> {
    if (isEmpty()) return this
    val out = ArrayList<LyricLine>(size + 4)
    // A long instrumental intro counts too, not just gaps between lines.
    if (first().timeMs >= MIN_GAP_MS) out.add(LyricLine(0L, ""))
    forEachIndexed { i, line ->
        out.add(line)
        val next = getOrNull(i + 1)
        // Only after a line with a known end later than its start; the row begins at that end.
        // Ending at 10000 with the next at 15000: 5000 ≥ MIN_GAP_MS, so a row at 10000.
        if (next != null && line.hasKnownEnd && next.timeMs - line.endMs >= MIN_GAP_MS &&
            line.endMs > line.timeMs
        ) {
            out.add(LyricLine(line.endMs, ""))
        }
    }
    return out
}
