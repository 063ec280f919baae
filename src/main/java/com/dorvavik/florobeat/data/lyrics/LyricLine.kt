package com.dorvavik.florobeat.data.lyrics

/** 0.7 s — the time a word takes to lift and calm. */
private const val LIFT_RAMP = 700f

/** 0.7 s — the word's fall. */
private const val FALL_RAMP = 700f

data class LyricLine(
    val timeMs: Long,
    val text: String,
    /**
     * Word-level timing. Empty for line-synced lyrics, in which case the
     * whole line is revealed once [timeMs] is reached.
     */
    val words: List<LyricWord> = emptyList(),
    /**
     * When the line stops being sung, used as its end when there is no
     * word timing. Null when unknown.
     */
    val sungUntilMs: Long? = null,
    /**
     * A backing vocal line sung alongside this one. Its end can extend
     * this line's [endMs].
     */
    val background: LyricLine? = null,
    /** Which side of the screen the line sits on. */
    val alignment: LyricAlignment = LyricAlignment.Start,
    /**
     * When set, this line's text has no timing of its own: its reveal
     * progress is read from this line instead.
     */
    val timingSource: LyricLine? = null
) {
    /** True for an instrumental gap row — an empty timing marker, not a real line. */
    val isGap: Boolean get() = text.isEmpty()
    val isWordSynced: Boolean get() = words.isNotEmpty()
    val hasKnownEnd: Boolean get() = words.isNotEmpty() || sungUntilMs != null

    /** Character ranges of each word within [text]. */
    val wordSpans: List<IntRange> by lazy(LazyThreadSafetyMode.NONE) {
        var cursor = 0
        // Searching from the cursor maps repeated words to successive occurrences. An unmatched
        // word starts at the cursor.
        words.map { w ->
            val found = text.indexOf(w.text, cursor)
            val start = if (found >= 0) found else cursor
            cursor = start + w.text.length
            start until cursor
        }
    }

    /** The words that can grow, with their index; computed once per line. */
    val growingWords: List<GrowingWord> by lazy(LazyThreadSafetyMode.NONE) {
        val list = ArrayList<GrowingWord>()
        words.forEachIndexed { i, w -> if (w.canGrow()) list.add(GrowingWord(i, w)) }
        list
    }

    /** When the line finishes, not merely when it starts. */
    val endMs: Long get() {
        // Word timing takes priority over sungUntilMs. With neither, the line ends at its own
        // start.
        val own = (words.lastOrNull()?.endMs ?: sungUntilMs ?: timeMs)
        // The background line may run on after this one stops.
        return maxOf(own, background?.endMs ?: own)
    }

    /**
     * True once the first word has started, until the ramp after the last
     * word's end has passed or while a word is growing.
     */
    fun isLifted(positionMs: Long): Boolean {
        val first = words.firstOrNull() ?: return false
        // At or before the first word's start the line is never lifted, even while a word is
        // growing.
        if (positionMs <= first.startMs) return false
        // Stays lifted through growing words.
        return positionMs < words.last().endMs + LIFT_RAMP || isGrowing(positionMs)
    }

    /**
     * 0→1 rise over the ramp after one word starts, then 1→0 calm over the
     * ramp after it ends, eased by [smooth].
     */
    fun wordLift(index: Int, positionMs: Long): Float {
        val w = words.getOrNull(index) ?: return 0f
        val rise = ((positionMs - w.startMs) / LIFT_RAMP).coerceIn(0f, 1f)
        val calm = (1f - (positionMs - w.endMs) / LIFT_RAMP).coerceIn(0f, 1f)
        // The smaller ramp wins. For a 200 ms word from 1000, at 1100 rise is 100/700 ≈ 0.14 and
        // calm is 1, so 0.14 before easing.
        return smooth(minOf(rise, calm))
    }

    /**
     * How many characters of [text] are revealed at [positionMs]. Word-synced
     * lines sweep each word's characters across its own slot, and the
     * characters up to the next word across the pause before it.
     */
    fun revealedChars(positionMs: Long): Float {
        timingSource?.let {
            // Progress is the source line's revealed fraction scaled to this text: 6 of 12 source
            // characters gives 10 of this line's 20.
            return if (it.text.isEmpty()) 0f
            else (it.revealedChars(positionMs) / it.text.length).coerceIn(0f, 1f) * text.length
        }
        if (words.isEmpty()) return if (positionMs >= timeMs) text.length.toFloat() else 0f
        // Each word is looked up in the text after the end of the previous one.
        var prevEnd = 0
        for ((i, w) in words.withIndex()) {
            val found = text.indexOf(w.text, prevEnd)
            // An unmatched word starts where the previous one ended.
            val sf = if (found >= 0) found else prevEnd
            val ef = sf + w.text.length
            if (positionMs < w.startMs) return sf.toFloat()
            if (positionMs >= w.endMs) {
                val next = words.getOrNull(i + 1)
                // Past this word with no pause pending: move on, so the loop stops at the word or
                // pause the position falls in.
                if (next == null || positionMs >= next.startMs) {
                    prevEnd = ef
                    continue
                }
                // A pause after this word: sweep up to where the next word begins.
                val nextFound = text.indexOf(next.text, ef)
                val ne = if (nextFound >= 0) nextFound else ef
                // A word ending at 2000 at character 8, with the next starting at 3000 at
                // character 10, gives 9 at 2500. maxOf(…, 1L) avoids dividing by zero.
                val frac = (positionMs - w.endMs).toFloat() /
                    maxOf(next.startMs - w.endMs, 1L)
                return ef + frac * (ne - ef)
            }
            val frac = (positionMs - w.startMs).toFloat() /
                maxOf(w.endMs - w.startMs, 1L)
            return sf + frac * (ef - sf)
        }
        return text.length.toFloat()
    }

    /**
     * 1→0 ease-out over the ramp after one word ends, eased by [smooth].
     */
    fun wordFall(index: Int, positionMs: Long): Float {
        val w = words.getOrNull(index) ?: return 0f
        return smooth((1f - (positionMs - w.endMs) / FALL_RAMP).coerceIn(0f, 1f))
    }

    /** The growing entry for [index], or null if the word isn't one. */
    fun growingAt(index: Int): GrowingWord? = growingWords.firstOrNull { it.index == index }

    /** True while any growing word is between its start and the time it rests. */
    fun isGrowing(positionMs: Long): Boolean =
        growingWords.any { positionMs >= it.startMs && positionMs <= it.restsAtMs }
}
