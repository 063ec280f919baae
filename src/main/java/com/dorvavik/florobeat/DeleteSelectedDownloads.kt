package com.dorvavik.florobeat

import android.content.Context
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.download.Downloads

// Deletes the downloaded copy of each selected song, one after another.
internal suspend fun deleteSelectedDownloads(selected: List<Song>, context: Context) {
    // Runs in list order; an empty list does nothing, and a throwing delete skips the rest.
    selected.forEach { song -> Downloads.delete(context, song.videoId) }
}
