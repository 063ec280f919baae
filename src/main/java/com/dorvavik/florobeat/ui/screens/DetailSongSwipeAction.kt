/*
 * Binds one song to a swipe callback so the pair becomes a no-argument action.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.Song

internal class DetailSongSwipeAction(
    private val onSongSwipe: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    override fun invoke() = onSongSwipe(song)
}
