package com.dorvavik.florobeat.playback

import androidx.media3.common.Player
import com.dorvavik.florobeat.data.TrackLog
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Fetches autoplay suggestions for notification / lock-screen Next when the queue has run out and
 * appends them to [PlaybackService.player]. The current queue (plus
 * [PlaybackService.sessionSongHistory] when "don't repeat suggestions" is on) is handed to
 * [loadAutoplayTracks].
 *
 * @param needed number of tracks requested on the first attempt; if nothing came back while the
 * player is still on the last item, one retry follows after 2 s asking for 10 tracks
 */
internal suspend fun PlaybackService.loadAutoplayForCurrentTrack(
    current: Song,
    needed: Int,
) {
    var count = needed
    var retriesLeft = 1
    while (currentCoroutineContext().isActive) {
        val p = player ?: return
        // Repeat-all loops the existing queue, so no suggestions are needed.
        if (!AppSettings.autoplay.value || p.repeatMode == Player.REPEAT_MODE_ALL) return
        if (p.currentMediaItem?.mediaId != current.videoId) return

        val snapshot = (0 until p.mediaItemCount).map { i -> p.getMediaItemAt(i).toSong() }
        val queueSongs =
            if (AppSettings.dontRepeatSuggestions.value) {
                // Adding the session history lets the fetch skip tracks already suggested earlier.
                snapshot + sessionSongHistory
            } else {
                snapshot
            }

        val added =
            loadAutoplayTracks(queueSongs, current, count)
                .getOrElse { e ->
                    TrackLog.w("FloroBeat", "notification autoplay failed: ${e.message}", current.videoId)
                    emptyList()
                }

        // Fetching suspends, so the track, the autoplay setting or the repeat mode may have
        // changed meanwhile. Check again so suggestions never land in a queue that has moved on.
        val latest = player ?: return
        if (!AppSettings.autoplay.value || latest.repeatMode == Player.REPEAT_MODE_ALL) return
        if (latest.currentMediaItem?.mediaId != current.videoId) return
        if (added.isNotEmpty()) {
            latest.addMediaItems(added.map { it.toMediaItem(fromAutoplay = true) })
            if (AppSettings.dontRepeatSuggestions.value) sessionSongHistory.addAll(added)
            return
        }
        val idx = latest.currentMediaItemIndex
        // Retry only while the player is still on the last item. Once something follows it,
        // nothing is missing.
        if (idx < 0 || idx != latest.mediaItemCount - 1) return
        // The post-decrement allows exactly one retry: 1 passes, then 0 returns.
        if (retriesLeft-- <= 0) return
        delay(2000L)
        count = AUTOPLAY_TRACKS
    }
}
