/*
 * Keeps every user setting in a Setting that holds a MutableStateFlow. The flow is published
 * read-only beside a setter, and its value is stored as text under the setting's own key in the
 * private "settings" SharedPreferences. Each Setting adds itself to a shared list when its
 * property is created, so init can restore all of them in one pass. Each kind of value brings its
 * own decoder and encoder: flags, free text, enum names, numbers, and comma- or newline-joined
 * lists. A decoder that returns null makes the setting fall back to its default.
 * consumeVersionUpdate uses the same preferences for a one-time check per app version.
 */
package com.dorvavik.florobeat.data.settings

import android.content.Context
import android.content.SharedPreferences
import com.dorvavik.florobeat.data.lyrics.LyricsSource
import com.dorvavik.florobeat.playback.EqualizerProcessor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * User settings, each published as a StateFlow with its setter, and kept in SharedPreferences.
 */
object AppSettings {

    /** One stored setting: its key, its default and how it is written as text. */
    private class Setting<T>(
        val key: String,
        val default: T,
        val decode: (String) -> T?,
        val encode: (T) -> String,
    ) {
        /**
         * Starts at the default, so a collector gets a value even before init; restore and set are
         * its only writers.
         */
        val flow = MutableStateFlow(default)

        // A missing or unreadable value falls back to the default.
        fun restore(from: SharedPreferences) {
            // Every setting, flags and numbers included, is read with getString because set always
            // writes with putString. Example: a stored flag of "yes" decodes to null, so the flow
            // gets the default.
            flow.value = from.getString(key, null)?.let(decode) ?: default
        }

        /**
         * The flow changes before the write is queued, so collectors see the new value at once,
         * and apply writes in the background. A value set before init is overwritten when init
         * restores from storage.
         */
        fun set(value: T) {
            flow.value = value
            // Before init, changes stay in memory only and are never written.
            prefs?.edit()?.putString(key, encode(value))?.apply()
        }
    }

    // Declared before the settings so that each one can register here as it is created.
    private val all = mutableListOf<Setting<*>>()
    /**
     * Null until init. set checks it on every call, and consumeVersionUpdate returns false while
     * it is null.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Creates the Setting and appends it to all. The default encoder is toString, which the number
     * and flag decoders parse back: 1.25f is stored as "1.25" and read back by toFloatOrNull.
     */
    private fun <T> setting(key: String, default: T, decode: (String) -> T?, encode: (T) -> String = { it.toString() }) =
        Setting(key, default, decode, encode).also { all += it }

    /**
     * Only the exact texts "true" and "false" decode; anything else, "True" included, falls back
     * to the default.
     */
    private fun flag(key: String, default: Boolean) = setting(key, default, String::toBooleanStrictOrNull)

    /**
     * The decoder never returns null, so any stored text, blank included, replaces the default.
     */
    private fun text(key: String, default: String = "") = setting(key, default, { it })

    /**
     * Stores the constant's name and looks it up among the enum's values on restore; reified lets
     * enumValues see E. A name that matches no constant restores as the default.
     */
    private inline fun <reified E : Enum<E>> choice(key: String, default: E) =
        setting(key, default, { name -> enumValues<E>().firstOrNull { it.name == name } }, { it.name })

    // Names no longer known (a provider removed in an update) are dropped on restore.
    private fun decodeSources(text: String): List<LyricsSource> =
        text.split(',').mapNotNull { name -> LyricsSource.entries.firstOrNull { it.name == name } }

    /**
     * The inverse of decodeSources: names joined by commas in iteration order, so a list of A then
     * B is stored as "A,B".
     */
    private fun encodeSources(sources: Collection<LyricsSource>) = sources.joinToString(",") { it.name }

    /**
     * Must run before persisted values are read; until then every flow holds its default. Every
     * property initializer of the object has run before this body does, so all already holds every
     * setting and the loop restores each one.
     */
    fun init(context: Context) {
        val stored = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        prefs = stored
        all.forEach { it.restore(stored) }
    }

    /**
     * True on the first call after [version] differs from the one last seen (a fresh install
     * counts), false on every later call for the same version.
     */
    fun consumeVersionUpdate(version: Int): Boolean {
        val stored = prefs ?: return false
        // -1 stands for no stored version, so a fresh install differs from any real version.
        // Example: with 41 stored, a call with 42 writes 42 and returns true, and a second call
        // with 42 returns false.
        if (stored.getInt("seen_version", -1) == version) return false
        // commit, not apply: a crash right after the one-time work must not repeat it forever.
        stored.edit().putInt("seen_version", version).commit()
        return true
    }

    // Playback

    private val _autoplay = flag("autoplay", true)
    /**
     * Every setting below has this shape: a private Setting, its flow published read-only, and a
     * setter that updates the flow and stores the value.
     */
    val autoplay: StateFlow<Boolean> = _autoplay.flow.asStateFlow()
    fun setAutoplay(value: Boolean) = _autoplay.set(value)

    private val _dontRepeatSuggestions = flag("dont_repeat_suggestions", false)
    val dontRepeatSuggestions: StateFlow<Boolean> = _dontRepeatSuggestions.flow.asStateFlow()
    fun setDontRepeatSuggestions(value: Boolean) = _dontRepeatSuggestions.set(value)

    private val _skipSilence = flag("skip_silence", false)
    val skipSilence: StateFlow<Boolean> = _skipSilence.flow.asStateFlow()
    fun setSkipSilence(value: Boolean) = _skipSilence.set(value)

    private val _smartFadeEnabled = flag("smart_fade_enabled", false)
    val smartFadeEnabled: StateFlow<Boolean> = _smartFadeEnabled.flow.asStateFlow()
    fun setSmartFadeEnabled(value: Boolean) = _smartFadeEnabled.set(value)

    private val _stopOnTaskRemoved = flag("stop_on_task_removed", false)
    val stopOnTaskRemoved: StateFlow<Boolean> = _stopOnTaskRemoved.flow.asStateFlow()
    fun setStopOnTaskRemoved(value: Boolean) = _stopOnTaskRemoved.set(value)

    private val _preferMusicOnly = flag("prefer_music_only", false)
    val preferMusicOnly: StateFlow<Boolean> = _preferMusicOnly.flow.asStateFlow()
    fun setPreferMusicOnly(value: Boolean) = _preferMusicOnly.set(value)

    private val _filterNonMusicAudio = flag("filter_non_music_audio", false)
    val filterNonMusicAudio: StateFlow<Boolean> = _filterNonMusicAudio.flow.asStateFlow()
    fun setFilterNonMusicAudio(value: Boolean) = _filterNonMusicAudio.set(value)

    // Audio output

    private val _spatialAudio = flag("spatial_audio", false)
    val spatialAudio: StateFlow<Boolean> = _spatialAudio.flow.asStateFlow()
    fun setSpatialAudio(value: Boolean) = _spatialAudio.set(value)

    private val _dolbyAtmos = flag("dolby_atmos", false)
    val dolbyAtmos: StateFlow<Boolean> = _dolbyAtmos.flow.asStateFlow()
    fun setDolbyAtmos(value: Boolean) = _dolbyAtmos.set(value)

    private val _preferUsbDac = flag("prefer_usb_dac", false)
    val preferUsbDac: StateFlow<Boolean> = _preferUsbDac.flow.asStateFlow()
    fun setPreferUsbDac(value: Boolean) = _preferUsbDac.set(value)

    /**
     * A stored name that is no longer an OutputPcmMode constant restores as PCM_16.
     */
    private val _outputPcmMode = choice("output_pcm_mode", OutputPcmMode.PCM_16)
    val outputPcmMode: StateFlow<OutputPcmMode> = _outputPcmMode.flow.asStateFlow()
    fun setOutputPcmMode(value: OutputPcmMode) = _outputPcmMode.set(value)

    private val _playbackSpeed = setting("playback_speed", 1f, String::toFloatOrNull)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.flow.asStateFlow()
    fun setPlaybackSpeed(value: Float) = _playbackSpeed.set(value)

    // Equalizer

    // Gain in dB per band, lowest band first; a stored list of another length restores as flat.
    private val _equalizerBands = setting(
        "equalizer_bands",
        List(EqualizerProcessor.BAND_FREQUENCIES.size) { 0f },
        { text -> text.split(',').mapNotNull(String::toFloatOrNull).takeIf { it.size == EqualizerProcessor.BAND_FREQUENCIES.size } },
        { it.joinToString(",") },
    )
    /**
     * The list's length always equals the number of bands. Restore rejects other lengths, and both
     * writers, setEqualizerBand and resetEqualizer, keep that length.
     */
    val equalizerBands: StateFlow<List<Float>> = _equalizerBands.flow.asStateFlow()
    /**
     * Copies the current list, replaces one gain and stores the copy, so the previous list is
     * never mutated and the flow sees a new value. index must be a valid band. Example: on flat
     * bands, setEqualizerBand(2, 3.5f) makes only the third gain 3.5.
     */
    fun setEqualizerBand(index: Int, gain: Float) =
        _equalizerBands.set(_equalizerBands.flow.value.toMutableList().also { it[index] = gain })

    /**
     * Restores as 0 when missing or not an integer; only setEqualizerTone writes it, together with
     * contour.
     */
    private val _equalizerTilt = setting("equalizer_tilt", 0, String::toIntOrNull)
    val equalizerTilt: StateFlow<Int> = _equalizerTilt.flow.asStateFlow()

    private val _equalizerContour = setting("equalizer_contour", 0, String::toIntOrNull)
    val equalizerContour: StateFlow<Int> = _equalizerContour.flow.asStateFlow()

    /** The tone pad's two axes change together. */
    fun setEqualizerTone(tilt: Int, contour: Int) {
        // These are two separate updates, so a collector of both flows may briefly see the new
        // tilt with the old contour.
        _equalizerTilt.set(tilt)
        _equalizerContour.set(contour)
    }

    // -1 is left only, 1 right only.
    private val _equalizerBalance = setting("equalizer_balance", 0f, String::toFloatOrNull)
    val equalizerBalance: StateFlow<Float> = _equalizerBalance.flow.asStateFlow()
    fun setEqualizerBalance(value: Float) = _equalizerBalance.set(value)

    /** Flat bands, centred tone pad and balance. */
    fun resetEqualizer() {
        _equalizerBands.set(_equalizerBands.default)
        setEqualizerTone(0, 0)
        _equalizerBalance.set(0f)
    }

    // Downloads

    private val _downloadQuality = choice("download_quality", DownloadQuality.HIGH)
    /**
     * Restores as HIGH when the stored name matches no DownloadQuality constant.
     */
    val downloadQuality: StateFlow<DownloadQuality> = _downloadQuality.flow.asStateFlow()
    fun setDownloadQuality(value: DownloadQuality) = _downloadQuality.set(value)

    private val _wifiOnlyDownloads = flag("wifi_only_downloads", false)
    val wifiOnlyDownloads: StateFlow<Boolean> = _wifiOnlyDownloads.flow.asStateFlow()
    fun setWifiOnlyDownloads(value: Boolean) = _wifiOnlyDownloads.set(value)

    private val _exportDownloads = flag("export_downloads", false)
    val exportDownloads: StateFlow<Boolean> = _exportDownloads.flow.asStateFlow()
    fun setExportDownloads(value: Boolean) = _exportDownloads.set(value)

    // Lyrics

    private val _syncedLyrics = flag("synced_lyrics", true)
    val syncedLyrics: StateFlow<Boolean> = _syncedLyrics.flow.asStateFlow()
    fun setSyncedLyrics(value: Boolean) = _syncedLyrics.set(value)

    private val _lyricsBlur = flag("lyrics_blur", true)
    val lyricsBlur: StateFlow<Boolean> = _lyricsBlur.flow.asStateFlow()
    fun setLyricsBlur(value: Boolean) = _lyricsBlur.set(value)

    // An empty set would leave no provider to ask, so it restores as the default.
    private val _lyricsSources = setting(
        "lyrics_sources",
        LyricsSource.entries.toSet(),
        { decodeSources(it).toSet().ifEmpty { null } },
        ::encodeSources,
    )
    /**
     * Which providers are asked; their order is kept separately below. A stored list that holds
     * only unknown names restores as every provider.
     */
    val lyricsSources: StateFlow<Set<LyricsSource>> = _lyricsSources.flow.asStateFlow()
    fun setLyricsSources(value: Set<LyricsSource>) = _lyricsSources.set(value)

    // Providers missing from a stored order (added in an update) go at its end.
    private val _lyricsSourceOrder = setting(
        "lyrics_source_order",
        LyricsSource.entries.toList(),
        { decodeSources(it).distinct().let { order -> order + (LyricsSource.entries - order.toSet()) } },
        ::encodeSources,
    )
    /**
     * The decoder never returns null, so an empty stored text restores as the default order.
     * Example with providers A, B and C: stored "B,B,A" becomes B, A after distinct, and the
     * missing C is appended, giving B, A, C.
     */
    val lyricsSourceOrder: StateFlow<List<LyricsSource>> = _lyricsSourceOrder.flow.asStateFlow()
    fun setLyricsSourceOrder(value: List<LyricsSource>) = _lyricsSourceOrder.set(value)

    private val _prioritizeSyllableSync = flag("prioritize_syllable_sync", true)
    val prioritizeSyllableSync: StateFlow<Boolean> = _prioritizeSyllableSync.flow.asStateFlow()
    fun setPrioritizeSyllableSync(value: Boolean) = _prioritizeSyllableSync.set(value)

    private val _paxSenixApiKey = text("paxsenix_api_key")
    val paxSenixApiKey: StateFlow<String> = _paxSenixApiKey.flow.asStateFlow()
    fun setPaxSenixApiKey(value: String) = _paxSenixApiKey.set(value)

    /** Back to the default providers, order and sync preference; the API key is kept. */
    fun resetLyricsSourceSettings() {
        _lyricsSources.set(_lyricsSources.default)
        _lyricsSourceOrder.set(_lyricsSourceOrder.default)
        _prioritizeSyllableSync.set(_prioritizeSyllableSync.default)
    }

    // Look

    private val _reduceAnimation = flag("reduce_animation", false)
    val reduceAnimation: StateFlow<Boolean> = _reduceAnimation.flow.asStateFlow()
    fun setReduceAnimation(value: Boolean) = _reduceAnimation.set(value)

    private val _reduceDynamicBlur = flag("reduce_dynamic_blur", false)
    val reduceDynamicBlur: StateFlow<Boolean> = _reduceDynamicBlur.flow.asStateFlow()
    fun setReduceDynamicBlur(value: Boolean) = _reduceDynamicBlur.set(value)

    private val _liquidGlass = flag("liquid_glass", true)
    val liquidGlass: StateFlow<Boolean> = _liquidGlass.flow.asStateFlow()
    fun setLiquidGlass(value: Boolean) = _liquidGlass.set(value)

    private val _legacyMeshGradient = flag("legacy_mesh_gradient", false)
    val legacyMeshGradient: StateFlow<Boolean> = _legacyMeshGradient.flow.asStateFlow()
    fun setLegacyMeshGradient(value: Boolean) = _legacyMeshGradient.set(value)

    private val _fullBleedArtwork = flag("full_bleed_artwork", false)
    val fullBleedArtwork: StateFlow<Boolean> = _fullBleedArtwork.flow.asStateFlow()
    fun setFullBleedArtwork(value: Boolean) = _fullBleedArtwork.set(value)

    private val _animatedCanvas = flag("animated_canvas", true)
    val animatedCanvas: StateFlow<Boolean> = _animatedCanvas.flow.asStateFlow()
    fun setAnimatedCanvas(value: Boolean) = _animatedCanvas.set(value)

    // Off by default: canvas videos would otherwise use mobile data on every track.
    private val _canvasOverCellular = flag("canvas_over_cellular", false)
    val canvasOverCellular: StateFlow<Boolean> = _canvasOverCellular.flow.asStateFlow()
    fun setCanvasOverCellular(value: Boolean) = _canvasOverCellular.set(value)

    private val _hideVolumeBar = flag("hide_volume_bar", false)
    val hideVolumeBar: StateFlow<Boolean> = _hideVolumeBar.flow.asStateFlow()
    fun setHideVolumeBar(value: Boolean) = _hideVolumeBar.set(value)

    private val _swipeToPlayNext = flag("swipe_to_play_next", false)
    val swipeToPlayNext: StateFlow<Boolean> = _swipeToPlayNext.flow.asStateFlow()
    fun setSwipeToPlayNext(value: Boolean) = _swipeToPlayNext.set(value)

    /** Browse ids of the playlists pinned to the front of the library. */
    private val _pinnedPlaylists = setting("pinned_playlists", emptyList<String>(), { t -> t.split('\n').filter(String::isNotEmpty) }, { it.joinToString("\n") })
    /**
     * Stored joined by newlines. Empty pieces are dropped, so an empty stored text restores as an
     * empty list, and the list keeps its order.
     */
    val pinnedPlaylists: StateFlow<List<String>> = _pinnedPlaylists.flow.asStateFlow()
    fun setPinnedPlaylists(value: List<String>) = _pinnedPlaylists.set(value)

    private val _showNerdStats = flag("show_nerd_stats", false)
    val showNerdStats: StateFlow<Boolean> = _showNerdStats.flow.asStateFlow()
    fun setShowNerdStats(value: Boolean) = _showNerdStats.set(value)

    private val _replayGenres = flag("replay_genres", true)
    val replayGenres: StateFlow<Boolean> = _replayGenres.flow.asStateFlow()
    fun setReplayGenres(value: Boolean) = _replayGenres.set(value)

    // Notifications

    private val _pushNotificationsEnabled = flag("push_notifications_enabled", true)
    val pushNotificationsEnabled: StateFlow<Boolean> = _pushNotificationsEnabled.flow.asStateFlow()
    fun setPushNotificationsEnabled(value: Boolean) = _pushNotificationsEnabled.set(value)

    // Listen together

    /** Base URL of the listen-together server; blank means none, so parties are off. */
    private val _listenTogetherServer = text("listen_together_server")
    /**
     * A blank value that has been stored restores as blank, because text's decoder keeps any
     * string.
     */
    val listenTogetherServer: StateFlow<String> = _listenTogetherServer.flow.asStateFlow()
    fun setListenTogetherServer(value: String) = _listenTogetherServer.set(value)

    // Scrobbling

    private val _lastfmEnabled = flag("lastfm_enabled", false)
    val lastfmEnabled: StateFlow<Boolean> = _lastfmEnabled.flow.asStateFlow()
    fun setLastfmEnabled(value: Boolean) = _lastfmEnabled.set(value)

    /** Base URL of the Last.fm API. */
    private val _lastfmEndpoint =
        text("lastfm_endpoint", System.getProperty("florobeat.endpoint.lastfm", "https://ws.audioscrobbler.com").trimEnd('/') + "/2.0/")
    /**
     * The default is fixed when the object is created: the florobeat.endpoint.lastfm system
     * property, or the public API host, without a trailing slash, plus "/2.0/". LastFM.initialize
     * passes this value on, and LastFM.call falls back to it when its own endpoint is blank.
     */
    val lastfmEndpoint: StateFlow<String> = _lastfmEndpoint.flow.asStateFlow()
    fun setLastfmEndpoint(value: String) = _lastfmEndpoint.set(value)

    // The app's own key and secret are not shipped; a host (the stand-ins) may hand in its own.
    private val _lastfmApiKey = text("lastfm_api_key", System.getProperty("florobeat.lastfm.api_key", ""))
    /**
     * The default is read once, when the object is created; a value stored later wins on restore.
     */
    val lastfmApiKey: StateFlow<String> = _lastfmApiKey.flow.asStateFlow()
    fun setLastfmApiKey(value: String) = _lastfmApiKey.set(value)

    private val _lastfmSecret = text("lastfm_secret", System.getProperty("florobeat.lastfm.secret", ""))
    val lastfmSecret: StateFlow<String> = _lastfmSecret.flow.asStateFlow()
    fun setLastfmSecret(value: String) = _lastfmSecret.set(value)

    private val _lastfmSessionKey = text("lastfm_session_key")
    val lastfmSessionKey: StateFlow<String> = _lastfmSessionKey.flow.asStateFlow()
    fun setLastfmSessionKey(value: String) = _lastfmSessionKey.set(value)

    private val _lastfmUsername = text("lastfm_username")
    val lastfmUsername: StateFlow<String> = _lastfmUsername.flow.asStateFlow()
    fun setLastfmUsername(value: String) = _lastfmUsername.set(value)

    private val _listenBrainzPrimaryArtistOnly = flag("listenbrainz_primary_artist_only", false)
    val listenBrainzPrimaryArtistOnly: StateFlow<Boolean> = _listenBrainzPrimaryArtistOnly.flow.asStateFlow()
    fun setListenBrainzPrimaryArtistOnly(value: Boolean) = _listenBrainzPrimaryArtistOnly.set(value)

    private val _lastfmNowPlaying = flag("lastfm_now_playing", true)
    val lastfmNowPlaying: StateFlow<Boolean> = _lastfmNowPlaying.flow.asStateFlow()
    fun setLastfmNowPlaying(value: Boolean) = _lastfmNowPlaying.set(value)

    private val _listenBrainzEnabled = flag("listenbrainz_enabled", false)
    val listenBrainzEnabled: StateFlow<Boolean> = _listenBrainzEnabled.flow.asStateFlow()
    fun setListenBrainzEnabled(value: Boolean) = _listenBrainzEnabled.set(value)

    /** The user token from the ListenBrainz profile page; sent as `Authorization: Token ...`. */
    private val _listenBrainzToken = text("listenbrainz_token")
    val listenBrainzToken: StateFlow<String> = _listenBrainzToken.flow.asStateFlow()
    fun setListenBrainzToken(value: String) = _listenBrainzToken.set(value)

    // When a play counts as a scrobble: tracks shorter than the minimum never do; others once
    // they have played the given share of their length or the given seconds, whichever is first.
    private val _scrobbleMinTrackSeconds = setting("scrobble_min_track_seconds", 30, String::toIntOrNull)
    val scrobbleMinTrackSeconds: StateFlow<Int> = _scrobbleMinTrackSeconds.flow.asStateFlow()
    fun setScrobbleMinTrackSeconds(value: Int) = _scrobbleMinTrackSeconds.set(value)

    /**
     * Restore rejects a share outside 0 to 1, so a stored "1.5" comes back as 0.5. The setter
     * stores whatever it is given.
     */
    private val _scrobbleDelayPercent = setting("scrobble_delay_percent", 0.5f, { it.toFloatOrNull()?.takeIf { p -> p in 0f..1f } })
    val scrobbleDelayPercent: StateFlow<Float> = _scrobbleDelayPercent.flow.asStateFlow()
    fun setScrobbleDelayPercent(value: Float) = _scrobbleDelayPercent.set(value)

    private val _scrobbleDelaySeconds = setting("scrobble_delay_seconds", 240, String::toIntOrNull)
    val scrobbleDelaySeconds: StateFlow<Int> = _scrobbleDelaySeconds.flow.asStateFlow()
    fun setScrobbleDelaySeconds(value: Int) = _scrobbleDelaySeconds.set(value)

    // SponsorBlock

    private val _sponsorBlockEnabled = flag("sponsor_block_enabled", false)
    val sponsorBlockEnabled: StateFlow<Boolean> = _sponsorBlockEnabled.flow.asStateFlow()
    fun setSponsorBlockEnabled(value: Boolean) = _sponsorBlockEnabled.set(value)

    /** SponsorBlock's category names whose segments are skipped. */
    private val _sponsorBlockCategories = setting(
        "sponsor_block_categories",
        setOf("sponsor", "selfpromo", "interaction", "music_offtopic"),
        { it.split(',').filter(String::isNotBlank).toSet() },
        { it.joinToString(",") },
    )
    /**
     * Stored joined by commas, with blank pieces dropped. Unlike the lyrics providers, an empty
     * stored text restores as an empty set rather than the default four categories, because this
     * decoder never returns null.
     */
    val sponsorBlockCategories: StateFlow<Set<String>> = _sponsorBlockCategories.flow.asStateFlow()
    fun setSponsorBlockCategories(value: Set<String>) = _sponsorBlockCategories.set(value)
}
