/*
 * Binds one suggested song to a long-press callback so the pair becomes a no-argument action.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.Song

internal class DetailSuggestedLongPressAction(
    private val onSongLongPress: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    override fun invoke() = onSongLongPress(song)
}
