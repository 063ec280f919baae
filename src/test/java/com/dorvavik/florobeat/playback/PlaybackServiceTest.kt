package com.dorvavik.florobeat.playback

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.dorvavik.florobeat.PlaybackHost
import com.dorvavik.florobeat.QueueSource
import com.dorvavik.florobeat.data.model.PlaybackSourceType
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.playFrom
import com.dorvavik.florobeat.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The real PlaybackService through a MediaController, playing the stand-in's tracks. */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private lateinit var app: Application
    private lateinit var controller: MediaController

    private val tide = Song("mvTideLine1", "Tide Line", "Stand-in")
    private val salt = Song("mvSaltRoad2", "Salt Road", "Stand-in")
    private val harbor = Song("mvHarbor003", "Harbor Lights", "Stand-in")
    private val album = QueueSource("Low Tides", PlaybackSourceType.ALBUM, "MPREb_standinLowTides01")

    @Before
    fun connect() {
        StandInServer.start()
        app = RuntimeEnvironment.getApplication()
        AppSettings.init(app)
        PlaybackHost.install(app)
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        waitUntil { future.isDone }
        controller = future.get()
    }

    @After
    fun release() {
        controller.release()
        SleepTimer.cancel()
    }

    /** Runs the main looper (and with it the clock) until [done], for at most [seconds] of real time. */
    private fun waitUntil(seconds: Long = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
    }

    private fun queueIds() = (0 until controller.mediaItemCount).map { controller.getMediaItemAt(it).mediaId }

    @Test
    fun playsFromIndexThenMovesOn() {
        runBlocking { playFrom(controller, listOf(tide, salt, harbor), 1, album) }
        waitUntil { controller.isPlaying && controller.currentPosition > 2_000 }
        assertEquals(salt.videoId, controller.currentMediaItem?.mediaId)
        assertEquals("Low Tides", controller.currentMediaItem?.toSong()?.playbackSource)
        // The stand-in's tones last 10 s; the next track follows on its own.
        waitUntil { controller.currentMediaItem?.mediaId == harbor.videoId && controller.isPlaying }
        assertEquals(Player.STATE_READY, controller.playbackState)
    }
}
