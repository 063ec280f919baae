/*
 * Plays a queue through the real PlaybackService and a MediaController, then reads ListeningStats
 * to check what was counted as heard time and how Replay ranks artists, songs and genres. The
 * stats and artist facts files are deleted before the host is installed, because the service loads
 * them as it starts. The test plays tide for over four seconds and skips to boats, which it plays
 * for over two seconds. It then pauses for 30 seconds of idled main-looper time and skips again,
 * recording two listens. Genre lookup is on, and genres arrive later from a background lookup, so
 * the test waits for them separately.
 */
package com.dorvavik.florobeat.playback

import android.os.Looper
import com.dorvavik.florobeat.PlaybackHost
import com.dorvavik.florobeat.waitUntil
import com.dorvavik.florobeat.QueueSource
import com.dorvavik.florobeat.data.model.PlaybackSourceType
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.data.stats.ListeningStats
import com.dorvavik.florobeat.data.stats.ReplayPeriod
import com.dorvavik.florobeat.playFrom
import com.dorvavik.florobeat.standin.StandInServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the real PlaybackService reports as heard, as Replay ranks it. */
@RunWith(RobolectricTestRunner::class)
class ListenCounterTest {
    private val tide = Song("mvTideLine1", "Tide Line", "Marisol Vega", albumName = "Low Tides")
    private val boats = Song("lcPaperBt01", "Paper Boats", "The Lantern Choir", albumName = "Paper Boats")
    private val harbor = Song("mvHarbor003", "Harbor Lights", "Marisol Vega", albumName = "Low Tides")

    @Test
    fun playingTwoTracksRanksTheirArtistsSongsAndGenres() {
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        AppSettings.init(app)
        AppSettings.setReplayGenres(true)
        // A fresh store; the service loads it as it starts.
        File(app.filesDir, "listening_stats.json").delete()
        File(app.filesDir, "artist_facts.json").delete()
        PlaybackHost.install(app)
        val controller = PlaybackHost.connect(app)

        // playFrom suspends, so it runs inside runBlocking. Index 0 starts the queue at tide.
        runBlocking { playFrom(controller, listOf(tide, boats, harbor), 0, QueueSource("Mix", PlaybackSourceType.PLAYLIST)) }
        waitUntil { controller.isPlaying && controller.currentPosition > 4_000 }
        controller.seekToNext()
        waitUntil { controller.currentMediaItem?.mediaId == boats.videoId && controller.isPlaying && controller.currentPosition > 2_000 }
        // A pause is not heard time.
        controller.pause()
        // idleFor advances Robolectric's clock by 30 s on the main looper while paused, and that
        // time must not count as heard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // Skipping ends the paused listen of boats, and the wait below relies on that ending to
        // record it.
        controller.seekToNext()
        waitUntil { ListeningStats.summary(ReplayPeriod.THIS_MONTH).songs.size == 2 }

        val summary = ListeningStats.summary(ReplayPeriod.THIS_MONTH)
        // Marisol Vega is expected to rank first, then The Lantern Choir, and the songs in the
        // same order.
        assertEquals(listOf("Marisol Vega", "The Lantern Choir"), summary.artists.map { it.title })
        assertEquals(listOf(tide.videoId, boats.videoId), summary.songs.map { it.song.videoId })
        // Heard time runs from when the player says it plays, a little ahead of the position; the
        // 30 s pause is left out.
        assertTrue("${summary.songs.map { it.ms }}", summary.songs[0].ms in 4_000..10_000 && summary.songs[1].ms in 2_000..10_000)
        // Genres come from the stand-in's MusicBrainz tags, looked up in the background.
        waitUntil { ListeningStats.summary(ReplayPeriod.THIS_MONTH).genres.size == 2 }
        // The expected genres, in ranked order.
        assertEquals(listOf("Folk pop", "Folk"), ListeningStats.summary(ReplayPeriod.THIS_MONTH).genres.map { it.title })
        controller.release()
    }

    @After
    fun release() = PlaybackHost.uninstall()
}
