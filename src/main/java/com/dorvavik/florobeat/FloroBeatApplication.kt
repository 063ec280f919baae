/*
 * Brings the app up at process start. It restores the saved sign-in session into AuthStore and
 * Innertube, starts the persistent stores with the application context, creates notification
 * channels, and moves slower stores and Last.fm setup onto an IO coroutine. It also clears the
 * audio and image caches once when AppSettings reports a version update. It serves as Coil's
 * singleton image-loader factory. AppSettings.init runs before the background coroutine is
 * launched and before the version check, so both can read settings.
 */
package com.dorvavik.florobeat

import android.app.Application
import android.content.Context

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.disk.DiskCache
import coil3.disk.directory
import coil3.memory.MemoryCache
import coil3.request.crossfade

import com.dorvavik.florobeat.auth.AuthStore
import com.dorvavik.florobeat.data.HomeFeedCache
import com.dorvavik.florobeat.data.LikeState
import com.dorvavik.florobeat.data.LikedSongsStore
import com.dorvavik.florobeat.data.LocalPlaylistStore
import com.dorvavik.florobeat.data.canvas.CanvasCache
import com.dorvavik.florobeat.data.canvas.SpotifyToken
import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.interest.InterestService
import com.dorvavik.florobeat.data.listentogether.ListenTogether
import com.dorvavik.florobeat.data.scrobbling.LastFM
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.data.settings.SearchHistory
import com.dorvavik.florobeat.data.sources.SourceRegistry
import com.dorvavik.florobeat.data.stats.ArtistFacts
import com.dorvavik.florobeat.data.stats.ListeningStats
import com.dorvavik.florobeat.download.Downloads
import com.dorvavik.florobeat.notifications.FcmTokenManager
import com.dorvavik.florobeat.notifications.FloroBeatNotificationManager
import com.dorvavik.florobeat.notifications.NotificationTopicManager
import com.dorvavik.florobeat.playback.AudioCache
import com.dorvavik.florobeat.playback.LastPlayed
import com.dorvavik.florobeat.playback.OriginalVersion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class FloroBeatApplication : Application(), SingletonImageLoader.Factory {
    override fun onCreate() {
        super.onCreate()
        // Assigned first so the companion's lateinit authStore is set before anything below reads
        // it; reading it earlier throws UninitializedPropertyAccessException.
        authStore = AuthStore(this)
        val saved = authStore.activeSession
        // Select the stored session's account when no account is selected yet.
        if (saved != null && authStore.activeAccountId == null) {
            // Passes the stored account and active profile ids, so a cold start picks up where the
            // last session left off.
            authStore.select(saved.accountId, saved.activeProfileId)
        }
        // Restore the signed-in session.
        authStore.setCookie(saved?.cookie)
        // Both receive the same cookie, which is null when no session was saved.
        Innertube.setCookie(saved?.cookie)
        if (saved != null) {
            // Only the profile whose id matches activeProfileId selects a channel; if none
            // matches, no channel is selected.
            saved.profiles.find { it.profileId == saved.activeProfileId }
                ?.let { Innertube.selectChannel(it.pageId, it.dataSyncId, it.authUser) }
            // Resolve the session scope off the main thread.
            CoroutineScope(Dispatchers.IO).launch { Innertube.ensureSessionScope() }
        }
        AppSettings.init(this)
        LikedSongsStore.init(this)
        LocalPlaylistStore.init(this)
        LikeState.init(this)
        InterestService.init(this)
        HomeFeedCache.init(this)
        ListenTogether.init(this)
        SourceRegistry.init(this)
        SearchHistory.init(this)
        LastPlayed.init(this)
        OriginalVersion.init(this)
        Downloads.init(this)
        AudioCache.init(this)

        // Push notifications.
        FloroBeatNotificationManager.createNotificationChannels(this)
        FcmTokenManager.init(this)

        // Initialise the remaining stores off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            // These run one after another on a background thread and may finish after onCreate has
            // returned, so they are not ordered against the synchronous inits above.
            ListeningStats.init(this@FloroBeatApplication)
            ArtistFacts.init(this@FloroBeatApplication)
            CanvasCache.init(this@FloroBeatApplication)
            SpotifyToken.init(this@FloroBeatApplication)
            initLastfm()
            // Reads the current push-notification setting once; later changes to it are not
            // followed from here.
            NotificationTopicManager.syncSubscriptions(
                AppSettings.pushNotificationsEnabled.value,
            )
        }

        // One-time cache wipe after an app update.
        if (AppSettings.consumeVersionUpdate(20)) {
            // AudioCache.init has already run above, so clearing it here acts on an initialised
            // cache.
            AudioCache.clear()
            // Coil builds the loader through newImageLoader below if it does not exist yet, so
            // this may create the loader just to clear it.
            val loader = SingletonImageLoader.get(this)
            loader.memoryCache?.clear()
            loader.diskCache?.clear()
        }
    }

    /**
     * Memory cache may use 20% of available memory, and the disk cache holds up to 100 * 1024 *
     * 1024 = 104,857,600 bytes under cacheDir/image_cache.
     */
    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .memoryCache {
                MemoryCache.Builder().maxSizePercent(context, 0.2).build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(100 * 1024 * 1024L)
                    .build()
            }
            .crossfade(200)
            .build()

    /**
     * Does nothing without a non-blank session key, and falls back to the public endpoint when
     * none is stored. It configures LastFM only if both the key and the secret are non-blank after
     * trimming; the session key itself is not trimmed.
     */
    private fun initLastfm() {
        val session = AppSettings.lastfmSessionKey.value
        if (session.isBlank()) return
        val endpoint = AppSettings.lastfmEndpoint.value.ifBlank {
            "https://ws.audioscrobbler.com/2.0/"
        }
        // Credentials come from AppSettings.
        val key = AppSettings.lastfmApiKey.value.trim()
        val secret = AppSettings.lastfmSecret.value.trim()
        if (key.isNotBlank() && secret.isNotBlank()) {
            LastFM.configure(endpoint, key, secret, session)
        }
    }

    companion object {
        /**
         * Only onCreate sets this, through the private setter; other code reads it through the
         * companion.
         */
        lateinit var authStore: AuthStore
            private set
    }
}
