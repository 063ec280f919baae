package com.dorvavik.florobeat.playback

import android.os.SystemClock
import androidx.media3.common.Player
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.stats.ListeningStats

/**
 * Times how long each queue entry is actually heard (pauses and buffering left out) and reports
 * it to [ListeningStats] once playback moves on from it, a repeat included.
 */
internal class ListenCounter : Player.Listener {
    private var song: Song? = null
    private var heardMs = 0L
    private var playingSince: Long? = null

    override fun onEvents(player: Player, events: Player.Events) {
        if (!events.containsAny(Player.EVENT_IS_PLAYING_CHANGED, Player.EVENT_MEDIA_ITEM_TRANSITION)) return
        // A transition while playing runs on without an isPlaying change, so time is split here.
        val now = SystemClock.elapsedRealtime()
        playingSince?.let { heardMs += now - it }
        playingSince = if (player.isPlaying) now else null
        if (events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION)) {
            report()
            song = player.currentMediaItem?.toSong()
        }
    }

    /** Reports the current entry as it stands, e.g. when the service goes. */
    fun finish() {
        playingSince?.let { heardMs += SystemClock.elapsedRealtime() - it }
        playingSince = null
        report()
        song = null
    }

    private fun report() {
        song?.let { ListeningStats.record(it, heardMs) }
        heardMs = 0
    }
}
