package com.dorvavik.florobeat.ui.components

import androidx.compose.runtime.DisposableEffectResult
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.download.Downloads

/** On dispose, dismisses any download failure recorded for [song]. */
class SongDownloadDisposer(private val song: Song) : DisposableEffectResult {
    override fun dispose() {
        // Dismisses only the failure keyed by this song's videoId, each time the effect is
        // disposed.
        Downloads.dismissFailure(song.videoId)
    }
}
