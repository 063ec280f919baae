package com.dorvavik.florobeat.ui.components

import com.dorvavik.florobeat.data.model.UserPlaylist

/** Maps a list index to the content type of the playlist at that index. */
class PlaylistItemContentType(
    private val contentType: (UserPlaylist) -> Any?,
    private val items: List<UserPlaylist>,
) : ((Int) -> Any?) {
    /**
     * Index must lie within items; contentType runs on every call, unmemoized.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
