package com.dorvavik.florobeat.data.lyrics

/** One timed word (or syllable) of a word-synced line. */
data class LyricWord(val text: String, val startMs: Long, val endMs: Long) {
    /**
     * Only words held long enough get the per-letter growth; a quick word would finish before the
     * animation could be seen. Blank words never grow.
     */
    fun canGrow(): Boolean = endMs - startMs >= GROW_MIN_MS && text.isNotBlank()
}

private const val GROW_MIN_MS = 1000L

/** The animation state of one character of a [GrowingWord], refilled each frame. */
class CharGrowth {
    var scale = 1f
    var shift = 0f
    var rise = 1f
    var bloom = 0f
}

/** Smoothstep: eases 0..1 in and out, with zero slope at both ends. */
fun smooth(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    return x * x * (3f - 2f * x)
}

/**
 * How much the growth fades from a word's first letter to its last. Long words fade more (so the
 * last letters of a long word stay calm), long-held words fade less (there is time for every
 * letter to bloom).
 */
fun decayRate(chars: Int, durationMs: Float): Float {
    val byLength = (0.2f + 0.06f * chars).coerceAtMost(0.75f)
    val byTime = (2000f / durationMs).coerceIn(0.5f, 1f)
    return byLength * byTime
}

/**
 * One scroll of the lyrics list to a new focus line: the rows jump by [delta] pixels at once and
 * are drawn displaced back by it, settling over [durationMs].
 */
data class LyricRun(val delta: Float = 0f, val durationMs: Float = 0f)
