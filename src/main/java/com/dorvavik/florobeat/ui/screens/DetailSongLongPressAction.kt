/*
 * Binds one song to a long-press callback so the pair can be passed around as a no-argument
 * action.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.Song

internal class DetailSongLongPressAction(
    private val onSongLongPress: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    override fun invoke() = onSongLongPress(song)
}
