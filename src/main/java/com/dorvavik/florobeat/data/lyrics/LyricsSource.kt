package com.dorvavik.florobeat.data.lyrics

/**
 * A lyrics provider in the lookup chain. Declaration order is the default order in which they
 * are asked; the user's order and choice are kept in AppSettings.
 */
enum class LyricsSource(val label: String, val detail: String) {
    PAXSENIX("Paxsenix", "Word-synced lyrics with backing vocals; needs an API key"),
    LRCLIB("LRCLIB", "Line-synced lyrics, matched by title, album and length"),
    GENIUS("Genius", "Plain lyrics with section labels"),
}
