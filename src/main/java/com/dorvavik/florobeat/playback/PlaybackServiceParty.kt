package com.dorvavik.florobeat.playback

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.dorvavik.florobeat.data.listentogether.ListenTogether
import com.dorvavik.florobeat.data.listentogether.toPartyTrack
import com.dorvavik.florobeat.data.listentogether.toSong
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

// Listen together through the player: a host's queue and position go out through ListenTogether,
// and a member's player follows the host's.

/** How far a member may drift from the host before its player is moved to the host's position. */
private const val PARTY_DRIFT_MS = 2_000L

/** True while this device is a party member: its queue is the host's, so it adds no suggestions of its own. */
internal fun followsParty(): Boolean = ListenTogether.state.value.let { it.code != null && !it.isHost }

/** Runs for the service's life (on its main-thread scope), hosting or following whichever party is joined. */
internal suspend fun PlaybackService.syncParty(exo: ExoPlayer) = coroutineScope {
    // After a smart fade the spare player is the main one.
    fun current() = player ?: exo
    fun report() {
        if (!ListenTogether.state.value.isHost) return
        val items = (0 until current().mediaItemCount).map { current().getMediaItemAt(it).toSong().toPartyTrack() }
        // isPlaying rather than playWhenReady: members hold while the host buffers.
        ListenTogether.reportPlayback(items, current().currentMediaItemIndex, current().currentPosition, current().isPlaying)
    }
    listenToMain(exo, object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            if (events.containsAny(
                    Player.EVENT_TIMELINE_CHANGED, Player.EVENT_MEDIA_ITEM_TRANSITION,
                    Player.EVENT_POSITION_DISCONTINUITY, Player.EVENT_IS_PLAYING_CHANGED,
                )
            ) report()
        }
    })
    // A new host reports at once rather than at its next player event.
    launch { ListenTogether.state.map { it.isHost }.distinctUntilChanged().collect { if (it) report() } }
    ListenTogether.state
        .filter { it.code != null && !it.isHost && it.track != null }
        .distinctUntilChanged { a, b -> a.queue == b.queue && a.positionMs == b.positionMs && a.playing == b.playing && a.atMs == b.atMs }
        .collect { party ->
            val items = party.queue.items
            val position = party.positionNowMs()
            val sameQueue = current().mediaItemCount == items.size && items.indices.all { current().getMediaItemAt(it).mediaId == items[it].videoId }
            if (!sameQueue) {
                current().setMediaItems(items.map { it.toSong().toMediaItem() }, party.queue.index, position)
                current().prepare()
            } else if (current().currentMediaItemIndex != party.queue.index || abs(current().currentPosition - position) > PARTY_DRIFT_MS) {
                current().seekTo(party.queue.index, position)
            }
            current().playWhenReady = party.playing
        }
}
