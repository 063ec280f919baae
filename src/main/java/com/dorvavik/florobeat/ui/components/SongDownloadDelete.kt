/*
 * Removes a song's downloaded copy, found by the song's videoId.
 */
package com.dorvavik.florobeat.ui.components

import android.content.Context
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.download.Downloads

/** Deletes the downloaded copy of [song]. */
internal suspend fun deleteSongDownload(
    context: Context,
    song: Song,
) {
    // Only videoId is passed, so no other song field matters here.
    Downloads.delete(context, song.videoId)
}
