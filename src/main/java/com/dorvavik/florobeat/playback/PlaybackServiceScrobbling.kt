package com.dorvavik.florobeat.playback

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.scrobbling.LastFM
import com.dorvavik.florobeat.data.settings.AppSettings
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How often the position is looked at while playing, for the scrobble time and segment skips. */
private const val TICK_MS = 200L

/** One play of a track: when it began (epoch ms) and how long it has really played. */
internal class ScrobblePlay(val song: Song, val startedAtMs: Long) {
    var playedMs = 0L
    var durationMs: Long? = null
    var scrobbled = false
}

/** The service's scrobbling and SponsorBlock state. */
internal class ScrobblingState {
    var settings: PlaybackService.ScrobblingSnapshot? = null
    var play: ScrobblePlay? = null
    var ticker: Job? = null
    var sponsorJob: Job? = null
}

/**
 * Started by the service: follows the scrobbling settings and SponsorBlock's switch, announces
 * each track as it starts, scrobbles it once it has played long enough, and skips segments.
 */
internal fun PlaybackService.startScrobblingAndSponsorBlock(exo: ExoPlayer) {
    scope.launch {
        ScrobblingCombineFlow(
            arrayOf(
                AppSettings.lastfmEnabled, AppSettings.lastfmNowPlaying, AppSettings.listenBrainzEnabled,
                AppSettings.listenBrainzPrimaryArtistOnly, AppSettings.lastfmSessionKey, AppSettings.lastfmApiKey,
                AppSettings.lastfmSecret, AppSettings.listenBrainzToken, AppSettings.scrobbleMinTrackSeconds,
                AppSettings.scrobbleDelayPercent, AppSettings.scrobbleDelaySeconds,
            ),
        ).collect { s ->
            scrobbling.settings = s
            LastFM.configure(AppSettings.lastfmEndpoint.value, s.lastfmApiKey, s.lastfmSecret, s.lastfmSessionKey)
        }
    }
    scope.launch { AppSettings.sponsorBlockEnabled.collect(SponsorBlockCollector(this@startScrobblingAndSponsorBlock)) }
    listenToMain(exo, object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            endPlay()
            // The last track's segments must not be applied to this one while its own segments load.
            currentSponsorSegments = emptyList()
            skippedSegmentKeys.clear()
            if (AppSettings.sponsorBlockEnabled.value) loadSponsorBlockForCurrentTrack()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            scrobbling.ticker?.cancel()
            if (isPlaying) scrobbling.ticker = scope.launch {
                startPlayIfNew()
                var last = SystemClock.elapsedRealtime()
                while (true) {
                    delay(TICK_MS)
                    val now = SystemClock.elapsedRealtime()
                    tick(now - last)
                    last = now
                }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) endPlay()
        }
    })
}

/** Loads the segments of the playing video, replacing a load still running for an earlier one. */
internal fun PlaybackService.loadSponsorBlockForCurrentTrack() {
    scrobbling.sponsorJob?.cancel()
    val song = player?.currentMediaItem?.toSong() ?: return
    // Device files have no video to look up.
    if (song.localUri != null || song.videoId.contains("://")) return
    scrobbling.sponsorJob = scope.launch { loadSponsorBlockForCurrentTrack(song.videoId) }
}

/** A track began playing: a new play, announced as now playing. Resuming a paused play is not new. */
private fun PlaybackService.startPlayIfNew() {
    if (scrobbling.play != null) return
    val song = player?.currentMediaItem?.toSong() ?: return
    val play = ScrobblePlay(song, System.currentTimeMillis()).also { scrobbling.play = it }
    play.durationMs = player?.duration?.takeIf { it != C.TIME_UNSET && it > 0 }
    val s = scrobbling.settings ?: return
    scope.launch {
        if (s.lastfmEnabled && s.lastfmNowPlaying && s.lastfmSessionKey.isNotBlank()) {
            LastFM.updateNowPlaying(song, play.durationMs, s.primaryArtistOnly)
        }
        if (s.listenBrainzEnabled && s.listenBrainzToken.isNotBlank()) {
            submitListenBrainzPlayingNow(s.listenBrainzToken, song, player?.currentPosition ?: 0, play.durationMs)
        }
    }
}

private fun PlaybackService.tick(elapsedMs: Long) {
    val p = player ?: return
    skipSponsorSegment(p)
    val play = scrobbling.play ?: return
    val s = scrobbling.settings ?: return
    play.playedMs += elapsedMs
    if (play.durationMs == null) play.durationMs = p.duration.takeIf { it != C.TIME_UNSET && it > 0 }
    if (play.scrobbled || play.playedMs < scrobbleAfterMs(play.durationMs, s)) return
    play.scrobbled = true
    if (s.lastfmEnabled && s.lastfmSessionKey.isNotBlank()) {
        scope.launch { LastFM.scrobble(play.song, play.startedAtMs, play.durationMs, s.primaryArtistOnly) }
    }
}

/** Played time after which a play counts; never for tracks shorter than the minimum. */
private fun scrobbleAfterMs(durationMs: Long?, s: PlaybackService.ScrobblingSnapshot): Long {
    val cap = s.delaySeconds * 1000L
    if (durationMs == null) return cap
    if (durationMs < s.minTrackSeconds * 1000L) return Long.MAX_VALUE
    return minOf((durationMs * s.delayPercent).toLong(), cap)
}

/** The play ended (another track, or the queue's end): a counted play is sent as a finished listen. */
private fun PlaybackService.endPlay() {
    val play = scrobbling.play ?: return
    scrobbling.play = null
    val s = scrobbling.settings ?: return
    if (play.scrobbled && s.listenBrainzEnabled && s.listenBrainzToken.isNotBlank()) {
        val end = System.currentTimeMillis()
        scope.launch { submitListenBrainzFinished(s.listenBrainzToken, play.song, play.startedAtMs, end, play.durationMs) }
    }
}

/** Jumps over a segment the position has entered, unless it was skipped before in this play. */
private fun PlaybackService.skipSponsorSegment(p: Player) {
    if (!AppSettings.sponsorBlockEnabled.value) return
    val position = p.currentPosition
    val segment = currentSponsorSegments.firstOrNull {
        position >= it.startMs && position < it.endMs && it.UUID !in skippedSegmentKeys
    } ?: return
    skippedSegmentKeys += segment.UUID
    p.seekTo(segment.endMs)
}
