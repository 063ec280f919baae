package com.dorvavik.florobeat.playback

import android.net.Uri
import androidx.media3.common.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Discards the cached media, then puts the declared item in place of the
 *  current one and resumes at [position]. */
internal suspend fun PlaybackService.replayAsManifestTask(
    uri: Uri?,
    mediaId: String,
    declared: MediaItem,
    position: Long,
) {
    uri?.let { withContext(Dispatchers.IO) { AudioCache.discard(it) } }
    withContext(Dispatchers.Main) {
        val exoPlayer = player ?: return@withContext
        // The listener may have moved on while the disk worked.
        if (exoPlayer.currentMediaItem?.mediaId != mediaId) return@withContext
        // The replacement keeps the current index, so the seek below lands on the declared item.
        exoPlayer.replaceMediaItem(exoPlayer.currentMediaItemIndex, declared)
        exoPlayer.seekTo(exoPlayer.currentMediaItemIndex, position)
        // Restarts loading when the player sits idle; otherwise this call does nothing.
        exoPlayer.prepare()
    }
}
