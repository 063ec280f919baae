/*
 * Binds one suggested song to the add callback so the pair becomes a no-argument action.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.Song

internal class DetailSuggestedAddAction(
    private val onAddSuggested: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    override fun invoke() = onAddSuggested(song)
}
