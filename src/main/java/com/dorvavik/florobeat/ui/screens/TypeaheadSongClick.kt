/*
 * Passes the song from its stored track result to the click callback; a result that is not a Track
 * throws ClassCastException.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.SearchResult
import com.dorvavik.florobeat.data.model.Song

internal class TypeaheadSongClick(
    private val onSongClick: (Song) -> Unit,
    private val result: SearchResult,
) : Function0<Unit> {

    override operator fun invoke() {
        onSongClick(
            (result as SearchResult.Track).song,
        )
    }
}
