/*
 * Click action that, when invoked, passes the song of a top-track search result to the given
 * callback.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.SearchResult
import com.dorvavik.florobeat.data.model.Song

internal class SearchScreenSongClick(

    private val onSongClick: (Song) -> Unit,

    private val result: SearchResult

) : Function0<Unit> {

    override fun invoke() {

        // Throws ClassCastException unless result is SearchResult.TopTrack.
        this.onSongClick((result as SearchResult.TopTrack).song)

    }

}
