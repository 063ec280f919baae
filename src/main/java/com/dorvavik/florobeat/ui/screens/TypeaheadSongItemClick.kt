/*
 * Passes the song from its stored track result to the click callback; any result other than a
 * Track throws ClassCastException.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.SearchResult
import com.dorvavik.florobeat.data.model.Song

internal class TypeaheadSongItemClick(
    private val onSongClick: (Song) -> Unit,
    private val result: SearchResult,
) : Function0<Unit> {

    override operator fun invoke() {
        onSongClick(
            (result as SearchResult.Track).song,
        )
    }
}
