package com.dorvavik.florobeat.playback

import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession

/**
 * The suspend half of [PlaybackService.refreshFolderInBackground]: runs the
 * fetch and tells the browser how many children the folder now has. A failure
 * is ignored, so the folder simply keeps what it already shows.
 */
internal suspend fun refreshFolderInBackground(
    fetch: suspend () -> Int,
    session: MediaLibraryService.MediaLibrarySession,
    browser: MediaSession.ControllerInfo,
    parentId: String,
    params: MediaLibraryService.LibraryParams?,
) {
    try {
        val count = fetch()
        // A count of zero or less sends no notification, so an empty fetch never empties the
        // folder on screen.
        if (count > 0) session.notifyChildrenChanged(browser, parentId, count, params)
    } catch (e: Exception) {
    }
}
