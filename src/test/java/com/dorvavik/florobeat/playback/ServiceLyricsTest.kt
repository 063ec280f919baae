package com.dorvavik.florobeat.playback

import androidx.media3.common.Player
import com.dorvavik.florobeat.PlaybackHost
import com.dorvavik.florobeat.QueueSource
import com.dorvavik.florobeat.data.model.PlaybackSourceType
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.playFrom
import com.dorvavik.florobeat.standin.StandInServer
import com.dorvavik.florobeat.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The service shows the line being sung as the session's subtitle. */
@RunWith(RobolectricTestRunner::class)
class ServiceLyricsTest {
    @Test
    fun subtitleFollowsTheSungLine() {
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        AppSettings.init(app)
        AppSettings.setPaxSenixApiKey("")
        PlaybackHost.install(app)
        val controller = PlaybackHost.connect(app)
        val salt = Song("mvSaltRoad2", "Salt Road", "Marisol Vega", duration = "3:41", albumName = "Low Tides")
        runBlocking { playFrom(controller, listOf(salt), 0, QueueSource("Low Tides", PlaybackSourceType.ALBUM, "MPREb_standinLowTides01")) }
        // LRCLIB's first line starts at 5.2 s and the second at 9.1 s.
        waitUntil(40) { controller.mediaMetadata.subtitle?.toString() == "Down the salt road in the morning light" }
        // The stand-in's media ends at 10 s, so the second line is sought to rather than waited for:
        // a stalled test thread could let the player run through its last second unseen.
        controller.pause()
        controller.seekTo(9_300)
        waitUntil(40) { controller.playbackState == Player.STATE_READY && !controller.isLoading }
        controller.play()
        waitUntil(40) { controller.mediaMetadata.subtitle?.toString() == "Every house is sleeping and the sky is white" }
        controller.release()
        PlaybackHost.uninstall()
    }
}
