package com.dorvavik.florobeat.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorvavik.florobeat.data.model.UserPlaylist

/** Item content for the playlist list: one [PlaylistRow] per playlist that reports the pick. */
class PlaylistItemContent(
    private val items: List<UserPlaylist>,
    private val onPick: (UserPlaylist) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is outside items, so the list's item count must equal items.size.
        val item = items[index]
        // The lambda captures the playlist rather than the index, so a pick reports the row's own
        // item.
        PlaylistRow(item) { onPick(item) }
    }
}
