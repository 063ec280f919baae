package com.dorvavik.florobeat.playback

import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.core.net.toUri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.NerdStats
import com.dorvavik.florobeat.data.TrackLog
import com.dorvavik.florobeat.data.innertube.StreamResolver
import com.dorvavik.florobeat.data.lyrics.LyricLine
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.data.sources.SourceKind
import com.dorvavik.florobeat.data.sources.SourceRegistry
import com.dorvavik.florobeat.data.sponsorblock.SponsorSegment
import com.dorvavik.florobeat.data.stats.ArtistFacts
import com.dorvavik.florobeat.data.stats.ListeningStats
import com.dorvavik.florobeat.download.Downloads
import com.dorvavik.florobeat.download.savedUri
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

/** Playback position in milliseconds after which going back restarts the current track. */
const val BACK_RESTARTS_AFTER_MS = 10_000L

/** Custom session commands handled by this service. */
const val ACTION_START_STATION = "com.dorvavik.florobeat.action.START_STATION"
/**
 * Senders and the service match commands by these exact strings, so changing one breaks callers
 * still using the old value.
 */
const val ACTION_TOGGLE_AUTOPLAY = "com.dorvavik.florobeat.action.TOGGLE_AUTOPLAY"
const val ACTION_BEGIN_RADIO_QUEUE = "com.dorvavik.florobeat.action.BEGIN_RADIO_QUEUE"
const val ACTION_COMMIT_RADIO_QUEUE = "com.dorvavik.florobeat.action.COMMIT_RADIO_QUEUE"
const val ACTION_REORDER_QUEUE = "com.dorvavik.florobeat.action.REORDER_QUEUE"
const val ACTION_REVERT_TO_ORIGINAL = "com.dorvavik.florobeat.action.REVERT_TO_ORIGINAL"
const val ACTION_UPGRADE_QUALITY = "com.dorvavik.florobeat.action.UPGRADE_QUALITY"

/** Extras of [ACTION_REORDER_QUEUE]. */
const val EXTRA_REORDER_FROM = "florobeat.reorder.from"
/**
 * Sender and handler must use the same key.
 */
const val EXTRA_REORDER_ORDER = "florobeat.reorder.order"

/** Whether a song's id can seed a station: it must not be blank and must not be
 * a local content:// or file:// URI. */
internal fun Song.canStartStation(): Boolean =
    videoId.isNotBlank() && !videoId.startsWith("content://") && !videoId.startsWith("file://")

/** How many tracks to request when starting a station. */
internal const val INITIAL_STATION_TRACKS = 24

/**
 * Also a custom session command; it must stay distinct from every action above.
 */
const val ACTION_TOGGLE_SHUFFLE = "com.dorvavik.florobeat.action.TOGGLE_SHUFFLE"

/** Tries of one stream before it is skipped; each retry resolves it afresh. */
private const val MAX_STREAM_ATTEMPTS = 3
/** Suggestions fetched when the queue reaches its last song. */
internal const val AUTOPLAY_TRACKS = 10
/** Bytes of the next song fetched ahead while the current one plays. */
private const val PREFETCH_BYTES = 512L * 1024

/**
 * Plays the queue: owns the player and its media session, which the app's MediaController (and
 * the system's notification and Android Auto) talk to. Queue entries carry the video id; the
 * stream behind it is resolved only when the player reads it.
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaLibraryService() {
    var player: ExoPlayer? = null
        private set
    var mediaSession: MediaLibrarySession? = null
        private set

    /** Main-thread scope for the service's work; cancelled when the service goes. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Songs autoplay has suggested this session, so "don't repeat suggestions" can leave them out. */
    internal val sessionSongHistory = mutableListOf<Song>()

    /** Set between beginRadioQueue and commitRadioQueue, while a radio rewrites the queue. */
    private var radioQueueOpen = false
    private var autoplayJob: Job? = null
    private var prefetchJob: Job? = null
    private var snapshotJob: Job? = null
    private val isPlaying = MutableStateFlow(false)

    /** Video ids whose cached stream URL failed; the next read resolves them afresh. */
    private val resolveAfresh: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Failed tries per media id, cleared once the track plays. */
    private val streamAttempts = HashMap<String, Int>()
    /** Whether the current track produced sound before it failed. */
    private var currentStarted = false

    // Listening stats: the heard time of each song goes to ListeningStats.
    private val listenCounter = ListenCounter()
    // Lyrics (ServiceLyrics.kt): the current track's lyrics, the job loading them and its track.
    internal var serviceLyrics: List<LyricLine>? = null
    internal var lyricsJob: Job? = null
    internal var lyricsVideoId: String? = null

    // Media browser: its caches; the work is in PlaybackServiceMediaBrowser.kt.
    internal val browseState by lazy { BrowseState(this) }

    /** Refreshes a folder a browser shows behind it (RefreshFolderInBackground.kt). */
    internal fun MediaLibrarySession.refreshFolderInBackground(
        browser: MediaSession.ControllerInfo, parentId: String, params: LibraryParams?, fetch: suspend () -> Int,
    ) {
        scope.launch { refreshFolderInBackground(fetch, this@refreshFolderInBackground, browser, parentId, params) }
    }

    override fun onCreate() {
        super.onCreate()
        // FloroBeatApplication has initialised the settings and stores; the stats load there off the
        // main thread, so the service reads them itself before it records a listen.
        ListeningStats.init(this)
        ArtistFacts.init(this)
        val exo = buildPlayer(main = true)
        listenToMain(exo, events)
        listenToMain(exo, listenCounter)
        player = exo
        mediaSession = MediaLibrarySession.Builder(this, exo, MediaLibraryCallback()).build()
        restoreLastPlayed(exo)
        scope.launch { SleepTimer.deadline.collectLatest { pauseAtSleepTimer(this@PlaybackService, it) } }
        scope.launch { SleepTimer.afterTrack.collect { exo.pauseAtEndOfMediaItems = it } }
        scope.launch { AppSettings.autoplay.collect { NotificationLayoutUpdater(this@PlaybackService)(it) } }
        scope.launch { isPlaying.collect(PrefetchCollector(this@PlaybackService)) }
        startScrobblingAndSponsorBlock(exo)
        scope.launch { syncParty(exo) }
        startAudioEffects()
        startServiceLyrics(isPlaying)
    }

    // Scrobbling and SponsorBlock: their state; the work is in PlaybackServiceScrobbling.kt.

    /** The settings scrobbling follows, in the order [ScrobblingCombineFlow] reads them. */
    data class ScrobblingSnapshot(
        val lastfmEnabled: Boolean,
        val lastfmNowPlaying: Boolean,
        val listenBrainzEnabled: Boolean,
        val primaryArtistOnly: Boolean,
        val lastfmSessionKey: String,
        val lastfmApiKey: String,
        val lastfmSecret: String,
        val listenBrainzToken: String,
        /** Shorter tracks are never scrobbled. */
        val minTrackSeconds: Int,
        /** A play counts once this share of the track, or [delaySeconds], has played. */
        val delayPercent: Float,
        val delaySeconds: Int,
    )

    internal val scrobbling = ScrobblingState()
    /** The playing video's SponsorBlock segments, and the UUIDs of those skipped (each once). */
    internal var currentSponsorSegments: List<SponsorSegment> = emptyList()
    internal val skippedSegmentKeys = mutableSetOf<String>()

    // ---- Audio effects, output settings and smart fade ----

    /** One player's processors: a processor can sit in one audio sink only. */
    private class Effects(
        val spatial: SpatialAudioProcessor = SpatialAudioProcessor(),
        val equalizer: EqualizerProcessor = EqualizerProcessor(),
        val transition: TransitionFilterProcessor = TransitionFilterProcessor(),
    )

    private val effects = IdentityHashMap<ExoPlayer, Effects>()
    private val events = PlayerEvents()

    /** Float output as the players were built with it; the renderers factory reads it once. */
    internal var configuredFloatOutput = AudioOutputPolicy.floatOutput(AppSettings.outputPcmMode.value)
        private set

    /** The second player, which smart fade crossfades into; it then becomes [player]. */
    internal var spare: ExoPlayer? = null
        private set

    internal var crossfade: SmartFade? = null
        private set

    private val audioManager by lazy { getSystemService(AUDIO_SERVICE) as AudioManager }

    // Bumped whenever an output device comes or goes, so the route is chosen again.
    private val outputDevices = MutableStateFlow(0)
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) { outputDevices.value++ }
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) { outputDevices.value++ }
    }

    private fun audioAttributes() = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        // Dolby Atmos lets the platform spatializer render multichannel and Atmos streams.
        .setSpatializationBehavior(
            if (AppSettings.dolbyAtmos.value) C.SPATIALIZATION_BEHAVIOR_AUTO else C.SPATIALIZATION_BEHAVIOR_NEVER,
        )
        .build()

    /** Only the main player holds audio focus; the spare would take it from the main one. */
    private fun buildPlayer(main: Boolean): ExoPlayer {
        val fx = Effects()
        return ExoPlayer.Builder(this, SilenceSkippingRenderersFactory(this, fx.spatial, fx.equalizer, fx.transition))
            .setMediaSourceFactory(DefaultMediaSourceFactory(AudioCache.dataSourceFactory(streamDataSourceFactory())))
            .setAudioAttributes(audioAttributes(), main)
            .setHandleAudioBecomingNoisy(true)
            .setMaxSeekToPreviousPositionMs(BACK_RESTARTS_AFTER_MS)
            .build()
            .also { effects[it] = fx }
    }

    internal fun transitionFilter(p: ExoPlayer): TransitionFilterProcessor? = effects[p]?.transition

    private fun startAudioEffects() {
        spare = buildPlayer(main = false)
        crossfade = SmartFade(this).also { it.start() }
        audioManager.registerAudioDeviceCallback(deviceCallback, null)
        val equalizer = arrayOf<Flow<*>>(
            AppSettings.equalizerBands, AppSettings.equalizerTilt, AppSettings.equalizerContour, AppSettings.equalizerBalance,
        )
        val route = combine(AppSettings.preferUsbDac, outputDevices) { prefer, _ ->
            AudioOutputPolicy.preferredOutput(audioManager, prefer)?.id ?: 0
        }.distinctUntilChanged()
        scope.launch { EqualizerCombineFlow(equalizer).collect(EqualizerCollector(this@PlaybackService)) }
        scope.launch { AppSettings.spatialAudio.collect(SpatialAudioCollector(this@PlaybackService)) }
        scope.launch { AppSettings.skipSilence.collect(SkipSilenceCollector(this@PlaybackService)) }
        scope.launch { AppSettings.playbackSpeed.collect(PlaybackSpeedCollector(this@PlaybackService)) }
        scope.launch { AppSettings.outputPcmMode.collect(OutputModeCollector(this@PlaybackService)) }
        scope.launch { AppSettings.dolbyAtmos.collect(OutputReconfigCollector(this@PlaybackService)) }
        scope.launch { route.collect(OutputRouteCollector(this@PlaybackService)) }
    }

    private fun stopAudioEffects() {
        crossfade?.stop()
        audioManager.unregisterAudioDeviceCallback(deviceCallback)
        spare?.release()
        spare = null
    }

    internal fun applyEqualizer() {
        val gains = EqualizerProcessor.combinedGains(
            AppSettings.equalizerBands.value, AppSettings.equalizerTilt.value, AppSettings.equalizerContour.value,
        )
        effects.values.forEach { it.equalizer.update(gains, AppSettings.equalizerBalance.value) }
    }

    internal fun applySpatialAudioEnabled() {
        effects.values.forEach { it.spatial.enabled = AppSettings.spatialAudio.value }
    }

    internal fun applyOutputRoute() {
        val device = AudioOutputPolicy.preferredOutput(audioManager, AppSettings.preferUsbDac.value)
        player?.setPreferredAudioDevice(device)
        spare?.setPreferredAudioDevice(device)
    }

    /**
     * Applies the output settings. Float output is fixed when a player is built, so a change of
     * PCM mode builds both players anew and moves the queue over where it stood.
     */
    internal fun requestOutputReconfiguration() {
        val old = player ?: return
        old.setAudioAttributes(audioAttributes(), true)
        spare?.setAudioAttributes(audioAttributes(), false)
        val float = AudioOutputPolicy.floatOutput(AppSettings.outputPcmMode.value)
        if (float == configuredFloatOutput || crossfade?.isTransitioning == true) return
        configuredFloatOutput = float
        val fresh = buildPlayer(main = true)
        fresh.setMediaItems((0 until old.mediaItemCount).map(old::getMediaItemAt), old.currentMediaItemIndex, old.currentPosition)
        fresh.repeatMode = old.repeatMode
        fresh.shuffleModeEnabled = old.shuffleModeEnabled
        fresh.playWhenReady = old.playWhenReady
        fresh.prepare()
        makeMain(fresh)
        effects.remove(old)
        old.release()
        spare?.let { effects.remove(it); it.release() }
        spare = buildPlayer(main = false)
        applyPlayerSettings()
    }

    /** Smart fade has ended: the spare, now playing the next track, becomes the main player. */
    internal fun takeOverFromSpare() {
        val next = spare ?: return
        val old = player ?: return
        makeMain(next)
        old.stop()
        old.clearMediaItems()
        old.volume = 1f
        spare = old
        events.onMediaItemTransition(next.currentMediaItem, Player.MEDIA_ITEM_TRANSITION_REASON_AUTO)
        events.onTracksChanged(next.currentTracks)
    }

    /** Listeners that follow the main player when smart fade hands playback to the spare. */
    private val mainListeners = mutableListOf<Player.Listener>()

    internal fun listenToMain(exo: ExoPlayer, listener: Player.Listener) {
        mainListeners += listener
        exo.addListener(listener)
    }

    private fun makeMain(next: ExoPlayer) {
        val old = player
        mainListeners.forEach { old?.removeListener(it); next.addListener(it) }
        old?.setAudioAttributes(audioAttributes(), false)
        next.setAudioAttributes(audioAttributes(), true)
        next.pauseAtEndOfMediaItems = old?.pauseAtEndOfMediaItems ?: false
        player = next
        mediaSession?.player = next
    }

    // A new player starts from the current settings; the collectors only act on changes.
    private fun applyPlayerSettings() {
        applyEqualizer()
        applySpatialAudioEnabled()
        applyOutputRoute()
        listOfNotNull(player, spare).forEach {
            it.skipSilenceEnabled = AppSettings.skipSilence.value
            it.setPlaybackSpeed(AppSettings.playbackSpeed.value)
        }
    }

    // ---- end of audio effects, output settings and smart fade ----

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = mediaSession

    // The app swiped away: with "Stop music on close" the music and the service end; otherwise Media3
    // keeps a playing session going.
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (AppSettings.stopOnTaskRemoved.value) pauseAllPlayersAndStopSelf() else super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        player?.let { saveQueueSnapshotImmediately(it) }
        listenCounter.finish()
        scope.cancel()
        stopAudioEffects()
        mediaSession?.release()
        mediaSession = null
        player?.release()
        player = null
        super.onDestroy()
    }

    /**
     * Streams read through here: a bare video id is resolved to its audio URL on the loader
     * thread; device files and direct URLs pass unchanged.
     */
    private fun streamDataSourceFactory() = ResolvingDataSource.Factory(
        DefaultDataSource.Factory(this, DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)),
    ) { spec -> resolveStream(spec) }

    private fun resolveStream(spec: DataSpec): DataSpec {
        if (spec.uri.scheme != null) return spec
        val videoId = spec.uri.toString()
        // A downloaded song plays from its file.
        runBlocking { Downloads.savedUri(this@PlaybackService, videoId) }?.let { return spec.withUri(it) }
        val stream = try {
            runBlocking {
                resolveOrSubstitute(videoId) {
                    val picked = if (resolveAfresh.remove(videoId)) StreamResolver.resolveUncached(videoId) else StreamResolver.resolvePicked(videoId)
                    NerdStats.onStreamPicked(videoId, picked.kbps, SourceRegistry.configs.value.first { it.kind == SourceKind.YOUTUBE }.name)
                    picked.url
                }
            }
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            throw IOException(e.message ?: "couldn't resolve $videoId", e)
        }
        return spec.withUri(stream.url.toUri()).withAdditionalHeaders(stream.headers)
    }

    private fun restoreLastPlayed(exo: ExoPlayer) {
        val saved = LastPlayed.load() ?: return
        exo.setMediaItems(saved.songs.map { it.toSong().toMediaItem() }, saved.index.coerceIn(saved.songs.indices), saved.positionMs)
        exo.prepare()
    }

    /** Saves the queue for the next start, at once (after a radio rewrote it, or on leaving). */
    internal fun saveQueueSnapshotImmediately(p: Player) {
        snapshotJob?.cancel()
        LastPlayed.save(
            (0 until p.mediaItemCount).map { p.getMediaItemAt(it).toSong() },
            p.currentMediaItemIndex.coerceAtLeast(0),
            p.currentPosition.coerceAtLeast(0),
        )
    }

    /** Saves the queue a moment after it settles, so a burst of edits writes once. */
    private fun saveQueueSnapshot() {
        if (radioQueueOpen) return
        snapshotJob?.cancel()
        snapshotJob = scope.launch {
            delay(1_000)
            player?.let { saveQueueSnapshotImmediately(it) }
        }
    }

    internal fun beginRadioQueue() {
        radioQueueOpen = true
        autoplayJob?.cancel()
    }

    internal fun commitRadioQueue() {
        radioQueueOpen = false
        player?.let { saveQueueSnapshotImmediately(it) }
        maybeLoadAutoplay()
    }

    /** Once the last song of the queue plays, fetches suggestions to follow it. */
    private fun maybeLoadAutoplay() {
        val p = player ?: return
        if (radioQueueOpen || autoplayJob?.isActive == true || followsParty()) return
        val index = p.currentMediaItemIndex
        if (index < 0 || index != p.mediaItemCount - 1) return
        val current = p.currentMediaItem?.toSong() ?: return
        autoplayJob = scope.launch { loadAutoplayForCurrentTrack(current, AUTOPLAY_TRACKS) }
    }

    internal fun cancelPrefetch() {
        prefetchJob?.cancel()
        prefetchJob = null
    }

    /** Resolves the next streamed song and fetches its first bytes, so it starts without a gap. */
    internal fun prefetchAround(p: Player) {
        val index = p.nextMediaItemIndex
        if (index == C.INDEX_UNSET) return
        val uri = p.getMediaItemAt(index).localConfiguration?.uri ?: return
        if (uri.scheme != null) return
        prefetchJob = scope.launch { AudioCache.warmRange(uri, 0, PREFETCH_BYTES) }
    }

    /** The buttons the notification shows beside play/pause, next and previous. */
    internal fun notificationButtons(): List<CommandButton> {
        val p = player
        val shuffle = p?.shuffleModeEnabled == true
        val autoplay = AppSettings.autoplay.value
        val buttons = mutableListOf(
            CommandButton.Builder(if (shuffle) CommandButton.ICON_SHUFFLE_ON else CommandButton.ICON_SHUFFLE_OFF)
                .setDisplayName(getString(if (shuffle) R.string.shuffle_on else R.string.shuffle_off))
                .setSessionCommand(SessionCommand(ACTION_TOGGLE_SHUFFLE, Bundle.EMPTY))
                .build(),
            CommandButton.Builder(CommandButton.ICON_RADIO)
                .setDisplayName(getString(if (autoplay) R.string.autoplay_on else R.string.autoplay_off))
                .setSessionCommand(SessionCommand(ACTION_TOGGLE_AUTOPLAY, Bundle.EMPTY))
                .build(),
        )
        val current = p?.currentMediaItem
        if (current != null && OriginalVersion.originalOf(current.mediaId) != null) {
            buttons += CommandButton.Builder(CommandButton.ICON_SKIP_BACK)
                .setDisplayName(getString(R.string.revert_to_original))
                .setSessionCommand(SessionCommand(ACTION_REVERT_TO_ORIGINAL, Bundle.EMPTY))
                .build()
        }
        return buttons
    }

    private fun refreshNotificationButtons() {
        mediaSession?.setCustomLayout(notificationButtons())
    }

    /** Starts a station from the playing song, keeping it and replacing what follows. */
    private fun startStation() {
        val p = player ?: return
        val item = p.currentMediaItem ?: return
        val seed = item.toSong()
        if (!seed.canStartStation()) return
        val manual = (0 until p.mediaItemCount).map(p::getMediaItemAt).filterNot { it.fromAutoplay }.map { it.mediaId }
        scope.launch {
            try {
                startStationFromSession(this@PlaybackService, seed.copy(radioName = seed.title), item, manual)
            } finally {
                commitRadioQueue()
            }
        }
    }

    /** Puts back the music video that a song was switched from. */
    private fun revertToOriginal() {
        val p = player ?: return
        val current = p.currentMediaItem ?: return
        val original = OriginalVersion.originalOf(current.mediaId) ?: return
        OriginalVersion.forget(current.mediaId)
        val song = current.toSong()
        p.replaceMediaItem(
            p.currentMediaItemIndex,
            original.copy(
                radioName = song.radioName,
                playbackSource = song.playbackSource,
                playbackSourceType = song.playbackSourceType,
                playbackSourceId = song.playbackSourceId,
            ).toMediaItem(current.fromAutoplay),
        )
        refreshNotificationButtons()
    }

    /**
     * A stream failed: retry it (up to [MAX_STREAM_ATTEMPTS] tries), or skip to the next song and
     * say why.
     */
    private fun onStreamError(error: PlaybackException) {
        val p = player ?: return
        val item = p.currentMediaItem ?: return
        val mediaId = item.mediaId
        val attempts = (streamAttempts[mediaId] ?: 0) + 1
        streamAttempts[mediaId] = attempts
        val givingUp = attempts >= MAX_STREAM_ATTEMPTS
        val verdict = verdictOf(error)
        val position = p.currentPosition
        TrackLog.w("FloroBeat", "stream failed (try $attempts): $verdict", mediaId)
        if (!givingUp) {
            resolveAfresh.add(mediaId)
        } else {
            streamAttempts.remove(mediaId)
            if (p.hasNextMediaItem()) {
                p.seekToNextMediaItem()
                p.prepare()
            }
        }
        scope.launch {
            recoverFromRetry(item.localConfiguration?.uri, givingUp, verdict, error, !currentStarted, attempts, mediaId, position)
        }
    }

    /** A short name for what went wrong, e.g. "HTTP 403" or "ERROR_CODE_IO_UNSPECIFIED". */
    private fun verdictOf(error: PlaybackException): String {
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is HttpDataSource.InvalidResponseCodeException) return "HTTP ${cause.responseCode}"
            cause = cause.cause
        }
        return error.errorCodeName
    }

    /**
     * What to tell the listener about a song that was given up on, or null to say nothing (a
     * song that had played a while simply moves on).
     */
    internal fun skipReason(verdict: String, error: PlaybackException, neverStarted: Boolean, attempts: Int): String? {
        if (!neverStarted) return null
        val detail = error.cause?.message?.takeIf { it.isNotBlank() } ?: verdict
        return getString(R.string.song_skipped_reason, detail, attempts)
    }

    internal fun showSkipReason(mediaId: String, why: String) {
        TrackLog.w("FloroBeat", "skipped: $why", mediaId)
        Toast.makeText(this, why, Toast.LENGTH_LONG).show()
    }

    /** Tries the failed song again from where it stopped, if it is still the one playing. */
    internal fun seekRecovered(mediaId: String, position: Long) {
        val p = player ?: return
        if (p.currentMediaItem?.mediaId != mediaId) return
        p.seekTo(p.currentMediaItemIndex, position)
        p.prepare()
    }

    private inner class PlayerEvents : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            currentStarted = false
            reloadLyricsIfTrackChanged()
            maybeLoadAutoplay()
            saveQueueSnapshot()
            refreshNotificationButtons()
        }

        // The nerd stats follow the playing item's selected audio format; no audio clears them.
        override fun onTracksChanged(tracks: Tracks) {
            val mediaId = player?.currentMediaItem?.mediaId
            NerdStats.current.value = tracks.groups.firstOrNull { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }?.let { group ->
                val f = group.getTrackFormat((0 until group.length).first(group::isTrackSelected))
                NerdStats.Snapshot(
                    f.sampleMimeType, f.bitrate.takeIf { it > 0 }?.div(1000) ?: NerdStats.pickedBitrateKbps(mediaId),
                    f.sampleRate.takeIf { it > 0 }, f.channelCount.takeIf { it > 0 },
                    f.pcmEncoding.takeIf { it != Format.NO_VALUE }?.let { Util.getByteDepth(it) * 8 },
                    NerdStats.declaredFormat(mediaId), NerdStats.sourceFor(mediaId),
                )
            }
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            player?.let { rememberSourceTargets(it) }
            maybeLoadAutoplay()
            saveQueueSnapshot()
        }

        override fun onIsPlayingChanged(playing: Boolean) {
            isPlaying.value = playing
            if (playing) {
                if (!currentStarted) player?.let { onSongStarted(it) }
                currentStarted = true
                player?.currentMediaItem?.let { streamAttempts.remove(it.mediaId) }
            } else {
                saveQueueSnapshot()
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // "After this song" paused at the song's end: the timer is used up.
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) SleepTimer.cancel()
        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = refreshNotificationButtons()

        override fun onPlayerError(error: PlaybackException) = onStreamError(error)
    }

    /**
     * The session's answers to controllers: which commands they may send, the service's own
     * commands, and queue entries turned back into playable items.
     */
    inner class MediaLibraryCallback : MediaLibrarySession.Callback {
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
            listOf(
                ACTION_START_STATION, ACTION_TOGGLE_AUTOPLAY, ACTION_BEGIN_RADIO_QUEUE, ACTION_COMMIT_RADIO_QUEUE,
                ACTION_REVERT_TO_ORIGINAL, ACTION_TOGGLE_SHUFFLE, ACTION_REORDER_QUEUE, ACTION_UPGRADE_QUALITY,
            ).forEach { commands.add(SessionCommand(it, Bundle.EMPTY)) }
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands.build())
                .setCustomLayout(notificationButtons())
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            when (customCommand.customAction) {
                ACTION_BEGIN_RADIO_QUEUE -> beginRadioQueue()
                ACTION_COMMIT_RADIO_QUEUE -> commitRadioQueue()
                ACTION_START_STATION -> startStation()
                ACTION_TOGGLE_AUTOPLAY -> AppSettings.setAutoplay(!AppSettings.autoplay.value)
                ACTION_TOGGLE_SHUFFLE -> player?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled }
                ACTION_REVERT_TO_ORIGINAL -> revertToOriginal()
                ACTION_REORDER_QUEUE -> reorderQueue(args)
                // Asked from the song's sheet: one more look for a better copy, after any running look.
                ACTION_UPGRADE_QUALITY -> player?.let { onSongStarted(it) }
                else -> return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<List<MediaItem>> = future { resolveAddedMediaItems(mediaItems) }

        override fun onGetLibraryRoot(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, params: LibraryParams?) = libraryRoot()

        override fun onGetItem(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, mediaId: String) =
            future { this@PlaybackService.onGetItem(mediaId) }

        override fun onGetChildren(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, parentId: String, page: Int, pageSize: Int, params: LibraryParams?) =
            future { onGetChildrenResult(parentId, session, browser, params, page, pageSize) }

        override fun onSearch(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, query: String, params: LibraryParams?) =
            search(session, browser, query, params)

        override fun onGetSearchResult(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, query: String, page: Int, pageSize: Int, params: LibraryParams?) =
            future { searchResult(query, page, pageSize, params) }

        override fun onPlaybackResumption(mediaSession: MediaSession, controller: MediaSession.ControllerInfo) = future { playbackResumption() }

        /**
         * Items from a controller arrive without their URI; each is rebuilt from the song its
         * metadata carries (a bare id, as a car sends it, from the song the browser listed).
         */
        fun resolveMediaItems(mediaItems: List<MediaItem>): List<MediaItem> =
            mediaItems.map { songOf(it).toMediaItem(it.fromAutoplay) }
    }
}
