package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.LibraryState

/**
 * Saves or removes the playlist; on failure the page's saved flag is reverted.
 */
internal suspend fun MainViewModel.applyLibraryToggle(
    current: LibraryState,
    target: Boolean,
    browseId: String,
) {
    // Success only marks the library stale; failure restores current.saved rather than negating
    // target.
    YtMusicRepository.setSaved(current.playlistId, target).fold(
        onSuccess = { libraryStale = true },
        onFailure = { setSavedOnPage(browseId, current.saved) }, // rollback
    )
}
