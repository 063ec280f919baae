package com.dorvavik.florobeat.playback

import android.net.Uri
import androidx.media3.common.PlaybackException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The wake-up the stream-retry timer owes the listener: get playback
 *  rolling again, or, when the song has been written off, say why and
 *  move on. */
internal suspend fun PlaybackService.recoverFromRetry(
    uri: Uri?,
    givingUp: Boolean,
    verdict: String,
    error: PlaybackException,
    neverStarted: Boolean,
    attempts: Int,
    mediaId: String,
    position: Long,
) {
    // Cancelling the coroutine during this 350 ms pause skips both the discard and the recovery.
    delay(350)
    // Drop the cached media before the next try.
    uri?.let { withContext(Dispatchers.IO) { AudioCache.discard(it) } }
    // The cache is dropped on both paths; a null reason from skipReason means giving up shows
    // nothing.
    if (givingUp) {
        // Give up, with a reason on screen when there is one.
        skipReason(verdict, error, neverStarted, attempts)
            ?.let { why -> withContext(Dispatchers.Main) { showSkipReason(mediaId, why) } }
    } else withContext(Dispatchers.Main) { seekRecovered(mediaId, position) }
}
