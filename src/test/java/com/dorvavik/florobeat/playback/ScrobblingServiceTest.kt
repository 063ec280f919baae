/*
 * Checks side effects of the real playback service while a track plays: scrobbling to Last.fm and
 * ListenBrainz, and SponsorBlock segment skipping. Each test switches its feature on in
 * AppSettings and plays through playFrom. It then waits on the requests ScrobbleStandIn records,
 * or on the controller's position. Each test switches its feature off again before it returns.
 */
package com.dorvavik.florobeat.playback

import android.os.SystemClock
import androidx.media3.session.MediaController
import com.dorvavik.florobeat.PlaybackHost
import com.dorvavik.florobeat.waitUntil
import com.dorvavik.florobeat.QueueSource
import com.dorvavik.florobeat.data.model.PlaybackSourceType
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.scrobbling.LastFM
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.playFrom
import com.dorvavik.florobeat.standin.ScrobbleStandIn
import com.dorvavik.florobeat.standin.str
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Scrobbling and SponsorBlock in the real PlaybackService, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ScrobblingServiceTest {
    private lateinit var controller: MediaController
    private val tide = Song("mvTideLine1", "Tide Line", "Marisol Vega", albumName = "Low Tides")
    private val salt = Song("mvSaltRoad2", "Salt Road", "Marisol Vega", albumName = "Low Tides")
    private val album = QueueSource("Low Tides", PlaybackSourceType.ALBUM, "MPREb_standinLowTides01")

    @Before
    fun connect() {
        val app = RuntimeEnvironment.getApplication()
        PlaybackHost.install(app)
        controller = PlaybackHost.connect(app)
    }

    @After
    fun release() {
        controller.release()
        PlaybackHost.uninstall()
    }

    @Test
    fun aTrackPlayedPastTheThresholdIsAnnouncedAndScrobbledOnce() {
        LastFM.initialize(AppSettings.lastfmApiKey.value, AppSettings.lastfmSecret.value)
        // Obtains a mobile session from the scrobble server with its test account. The session key
        // is then stored in settings next to the ListenBrainz token.
        val session = runBlocking { LastFM.getMobileSession(ScrobbleStandIn.LASTFM_USER, ScrobbleStandIn.LASTFM_PASSWORD) }.getOrThrow()
        AppSettings.setLastfmSessionKey(session.session.key)
        AppSettings.setLastfmEnabled(true)
        AppSettings.setListenBrainzToken(ScrobbleStandIn.LISTENBRAINZ_TOKEN)
        AppSettings.setListenBrainzEnabled(true)
        // The stand-in's tones last 10 s: a 5 s minimum, and half of the track, makes 5 s.
        AppSettings.setScrobbleMinTrackSeconds(5)
        // The recorders are cleared so the counts below see only this test's requests.
        ScrobbleStandIn.nowPlaying.clear()
        ScrobbleStandIn.scrobbles.clear()
        ScrobbleStandIn.listens.clear()

        runBlocking { playFrom(controller, listOf(tide, salt), 0, album) }
        // Past 6 s, which is beyond the 5 s threshold worked out above.
        waitUntil { controller.isPlaying && controller.currentPosition > 6_000 }
        waitUntil { ScrobbleStandIn.scrobbles.isNotEmpty() }
        // The ListenBrainz listen is sent as the play ends, when the next track takes over.
        waitUntil { ScrobbleStandIn.listens.any { it.first == "single" } }
        // Only Tide Line is scrobbled; salt has just started when this is checked.
        assertEquals(listOf("Tide Line"), ScrobbleStandIn.scrobbles.map { it.track })
        assertEquals("Tide Line", ScrobbleStandIn.nowPlaying.first().track)
        // Announced as now playing exactly once, even though playback continued.
        assertEquals(1, ScrobbleStandIn.nowPlaying.count { it.track == "Tide Line" })
        val tideListens = ScrobbleStandIn.listens.filter { it.second.str("track_metadata", "track_name") == "Tide Line" }
        // Tide's listens arrive in order: playing_now at the start, then single when the play
        // ends.
        assertEquals(listOf("playing_now", "single"), tideListens.map { it.first })
        AppSettings.setLastfmEnabled(false)
        AppSettings.setListenBrainzEnabled(false)
    }

    @Test
    fun aSegmentIsSkippedOnce() {
        AppSettings.setSponsorBlockEnabled(true)
        runBlocking { playFrom(controller, listOf(tide), 0, album) }
        waitUntil { controller.isPlaying }
        val started = SystemClock.elapsedRealtime()
        // The stand-in's intro runs to 2 s; the jump over it comes well before 2 s of playing.
        waitUntil { controller.currentPosition >= 2_000 }
        // Reaching a 2 s position in under 1.5 s of elapsed time shows the intro was jumped over,
        // not played.
        assertTrue(SystemClock.elapsedRealtime() - started < 1_500)
        // Back into the skipped intro: this time it plays.
        controller.seekTo(0)
        // A position in 600..1999 shows playback resumed inside the segment instead of jumping
        // past it again.
        waitUntil { controller.isPlaying && controller.currentPosition in 600..1_999 }
        waitUntil { controller.currentPosition >= 1_000 }
        // Another second of play still ends below 2 s, so the segment was not skipped a second
        // time.
        assertTrue(controller.currentPosition < 2_000)
        AppSettings.setSponsorBlockEnabled(false)
    }
}
