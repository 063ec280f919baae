package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.lyrics.LyricsSource

/** Orders lyrics sources by their declaration order. */
private class LyricsSourceComparator<T> : Comparator<T> {
    /**
     * Both arguments are cast to LyricsSource, so any other type throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as LyricsSource).ordinal, (b as LyricsSource).ordinal)
}
