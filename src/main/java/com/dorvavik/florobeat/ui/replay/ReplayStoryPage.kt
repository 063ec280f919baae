package com.dorvavik.florobeat.ui.replay

// Replay story pages, in the order they are shown.
enum class ReplayStoryPage {
    INTRO,
    MINUTES,
    ARTISTS,
    SONGS,
    ALBUMS,
    GENRES,
    HABITS,
    SUMMARY,
    ;

    companion object {
        /**
         * Follows declaration order, so reordering the constants reorders the story.
         */
        val ordered: List<ReplayStoryPage> = entries
    }
}
