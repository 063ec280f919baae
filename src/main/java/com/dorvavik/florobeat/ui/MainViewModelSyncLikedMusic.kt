package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository

/**
 * A failed page fetch also returns null, the same as a listener change.
 */
internal suspend fun MainViewModel.runLikedMusicSync(token: String, capturedListener: String) {
    // Stop paging once the signed-in listener has changed.
    YtMusicRepository.syncLikedMusic(token) { cont ->
        if (capturedListener != listenerKey()) null
        else YtMusicRepository.moreSongs(cont).getOrNull()
    }
}
