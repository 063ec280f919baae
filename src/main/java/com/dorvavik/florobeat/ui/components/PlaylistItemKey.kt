package com.dorvavik.florobeat.ui.components

import com.dorvavik.florobeat.data.model.UserPlaylist

/** Maps a list index to the key of the playlist at that index. */
class PlaylistItemKey(
    private val key: (UserPlaylist) -> Any?,
    private val items: List<UserPlaylist>,
) : ((Int) -> Any?) {
    /**
     * Index must lie within items; key runs on every call, unmemoized.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
