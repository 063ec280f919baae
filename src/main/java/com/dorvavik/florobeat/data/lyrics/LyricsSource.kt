package com.dorvavik.florobeat.data.lyrics

/**
 * A lyrics provider in the lookup chain. Declaration order is the default order in which they
 * are asked; the user's order and choice are kept in AppSettings.
 */
enum class LyricsSource(val label: String, val detail: String) {
    PAXSENIX("Paxsenix", "Word-synced lyrics; needs an API key"),
    YOUTUBE_MUSIC("YouTube Music", "Line-synced or plain lyrics"),
    GENIUS("Genius", "Plain lyrics with section labels"),
}
