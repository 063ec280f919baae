package com.dorvavik.florobeat.playback

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.dorvavik.florobeat.data.settings.AppSettings
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Tracks overlap this long when smart fade is on. */
private const val FADE_MS = 6_000L
private const val TICK_MS = 50L

/**
 * Smart fade: in the last seconds of a track, the service's spare player starts the next one and
 * the two crossfade, each through its transition filter; then the spare becomes the main player.
 */
internal class SmartFade(private val service: PlaybackService) {
    /** True while two players sound at once; the fade then owns their volume and speed. */
    var isTransitioning = false
        private set

    private var watcher: Job? = null

    fun start() {
        watcher = service.scope.launch {
            while (true) {
                delay(TICK_MS * 5)
                if (!isTransitioning && AppSettings.smartFadeEnabled.value) maybeFade()
            }
        }
    }

    fun stop() {
        watcher?.cancel()
    }

    private suspend fun maybeFade() {
        val main = service.player ?: return
        val spare = service.spare ?: return
        if (!main.isPlaying || !main.hasNextMediaItem()) return
        if (main.isCurrentMediaItemDynamic || main.duration == C.TIME_UNSET) return
        val remaining = (main.duration - main.currentPosition) / main.playbackParameters.speed
        // Too close to the end (a seek there), there is no room to fade; the track just ends.
        if (remaining > FADE_MS || remaining < FADE_MS / 2) return
        fade(main, spare, remaining.toLong())
    }

    private suspend fun fade(main: ExoPlayer, spare: ExoPlayer, length: Long) {
        isTransitioning = true
        val index = main.currentMediaItemIndex
        // The spare gets the whole queue, so it carries on as the main player afterwards.
        spare.setMediaItems((0 until main.mediaItemCount).map(main::getMediaItemAt), main.nextMediaItemIndex, 0)
        spare.repeatMode = main.repeatMode
        spare.shuffleModeEnabled = main.shuffleModeEnabled
        spare.playbackParameters = main.playbackParameters
        spare.volume = 0f
        spare.prepare()
        spare.play()
        val start = SystemClock.elapsedRealtime()
        try {
            while (true) {
                // A pause or stop called off the fade; the main player goes on alone.
                if (!main.playWhenReady) return cancel(main, spare)
                val progress = ((SystemClock.elapsedRealtime() - start).toFloat() / length).coerceAtMost(1f)
                // Equal power, so the sum does not dip in the middle.
                main.volume = cos(progress * PI / 2).toFloat()
                spare.volume = sin(progress * PI / 2).toFloat()
                service.transitionFilter(main)?.setTransition(progress, outgoing = true)
                service.transitionFilter(spare)?.setTransition(progress, outgoing = false)
                // The old track may end a little before the clock does.
                if (progress >= 1f || main.currentMediaItemIndex != index) break
                delay(TICK_MS)
            }
            service.takeOverFromSpare()
        } finally {
            service.transitionFilter(main)?.setTransition(null, outgoing = true)
            service.transitionFilter(spare)?.setTransition(null, outgoing = false)
            isTransitioning = false
        }
    }

    private fun cancel(main: ExoPlayer, spare: ExoPlayer) {
        spare.stop()
        spare.clearMediaItems()
        main.volume = 1f
    }
}
