/*
 * Drives the real playback service end to end under Robolectric. Each test starts StandInServer,
 * initialises AppSettings, installs PlaybackHost and connects a MediaController. It then acts only
 * through that controller and the app's queue helpers, such as playFrom, addSongToQueue,
 * playNextSong and startRadioPlayback. Playback runs asynchronously, so checks wait with waitUntil
 * on the controller's live state (current item, position, isPlaying, queue ids) instead of
 * sleeping fixed times. Teardown releases the controller, uninstalls the host and cancels the
 * shared SleepTimer, so no session or timer carries into the next test.
 */
package com.dorvavik.florobeat.playback

import android.app.Application
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.dorvavik.florobeat.PlaybackHost
import com.dorvavik.florobeat.waitUntil
import com.dorvavik.florobeat.QueueSource
import com.dorvavik.florobeat.addSongToQueue
import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.PlaybackSourceType
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.playFrom
import com.dorvavik.florobeat.playNextSong
import com.dorvavik.florobeat.startRadioPlayback
import com.dorvavik.florobeat.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The real PlaybackService through a MediaController, playing the stand-in's tracks. */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private lateinit var app: Application
    private lateinit var controller: MediaController

    private val tide = Song("mvTideLine1", "Tide Line", "Stand-in")
    private val salt = Song("mvSaltRoad2", "Salt Road", "Stand-in")
    private val harbor = Song("mvHarbor003", "Harbor Lights", "Stand-in")
    /**
     * Passed to every playFrom call. Its title "Low Tides" is what queued items later report as
     * playbackSource.
     */
    private val album = QueueSource("Low Tides", PlaybackSourceType.ALBUM, "MPREb_standinLowTides01")

    @Before
    fun connect() {
        StandInServer.start()
        app = RuntimeEnvironment.getApplication()
        AppSettings.init(app)
        PlaybackHost.install(app)
        controller = PlaybackHost.connect(app)
    }

    @After
    fun release() {
        if (::controller.isInitialized) controller.release()
        PlaybackHost.uninstall()
        // SleepTimer is a shared object rather than part of the service, so a timer left running
        // by sleepTimerPauses is cancelled here.
        SleepTimer.cancel()
        PlaybackHost.uninstall()
    }

    /**
     * Lists the whole queue as media ids, index 0 first. For example, after playFrom with tide and
     * salt it gives [mvTideLine1, mvSaltRoad2] plus anything appended later.
     */
    private fun queueIds() = (0 until controller.mediaItemCount).map { controller.getMediaItemAt(it).mediaId }

    @Test
    fun playsFromIndexThenMovesOn() {
        // Starting index 1 puts tide before the current item, so salt plays first and harbor
        // follows.
        runBlocking { playFrom(controller, listOf(tide, salt, harbor), 1, album) }
        // A position past 2 s shows that the track is actually playing, not merely prepared.
        waitUntil { controller.isPlaying && controller.currentPosition > 2_000 }
        assertEquals(salt.videoId, controller.currentMediaItem?.mediaId)
        assertEquals("Low Tides", controller.currentMediaItem?.toSong()?.playbackSource)
        // The stand-in's tones last 10 s; the next track follows on its own.
        waitUntil { controller.currentMediaItem?.mediaId == harbor.videoId && controller.isPlaying }
        // Still READY after the transition, so moving to the next item did not end playback.
        assertEquals(Player.STATE_READY, controller.playbackState)
    }

    @Test
    fun playNextAndAddToQueueInsertWithTheCurrentSource() {
        // Autoplay is off so nothing is appended on its own; harbor is added by hand as the only
        // item marked fromAutoplay.
        AppSettings.setAutoplay(false)
        runBlocking { playFrom(controller, listOf(tide, salt), 0, album) }
        controller.addMediaItem(harbor.toMediaItem(fromAutoplay = true))
        val notices = mutableListOf<String>()
        val glass = Song("mvGlass0005", "Glasshouse", "Stand-in")
        val paper = Song("lcPaperBt01", "Paper Boats", "Stand-in")
        // Added songs go before the autoplay suggestions; play next goes right after the current song.
        addSongToQueue(controller, glass, "Queue", { notices += it }, app)
        playNextSong(controller, paper, "Queue", { notices += it }, app)
        waitUntil { controller.isPlaying }
        // Worked order: start with [tide, salt, harbor*]. addSongToQueue puts glass before the
        // autoplay item, giving [tide, salt, glass, harbor]. playNextSong puts paper right after
        // the current tide, giving [tide, paper, salt, glass, harbor].
        assertEquals(listOf(tide, paper, salt, glass, harbor).map { it.videoId }, queueIds())
        // Indexes 1 and 3 are paper and glass. Both were inserted while the album played, so they
        // carry its source name and type.
        assertEquals(listOf("Low Tides", "Low Tides"), listOf(1, 3).map { controller.getMediaItemAt(it).toSong().playbackSource })
        assertEquals(PlaybackSourceType.ALBUM, controller.getMediaItemAt(3).toSong().playbackSourceType)
        assertTrue(controller.getMediaItemAt(4).fromAutoplay)
        // Each helper reports through its callback once, and in call order.
        assertEquals(listOf("Added to queue", "Will play next"), notices)
    }

    @Test
    fun startRadioKeepsTheSeedAndAppendsUpNext() {
        runBlocking { playFrom(controller, listOf(tide, salt, harbor), 1, album) }
        waitUntil { controller.isPlaying }
        // State holders handed to startRadioPlayback; seed is read back afterwards.
        val generation = mutableIntStateOf(1)
        val seed = mutableStateOf<Pair<String, String>?>(null)
        runBlocking { startRadioPlayback(salt, 1, app, controller, queueIds(), generation, seed) }
        // The expected tail is fetched from the repository, so the test follows whatever the
        // server suggests for salt instead of hardcoding it.
        val upNext = runBlocking { YtMusicRepository.upNext(salt.videoId).getOrThrow() }.map { it.videoId }
        // The radio replaces the queue: salt first, then its up-next list, with tide and harbor
        // gone.
        waitUntil { queueIds() == listOf(salt.videoId) + upNext }
        assertEquals(salt.videoId to salt.title, seed.value)
        // After the replacement, the seed is the current item at index 0.
        assertEquals(0, controller.currentMediaItemIndex)
        assertEquals("Radio started from Salt Road", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startRadioAfterAutoplayLeavesNoOldSuggestion() {
        AppSettings.setAutoplay(true)
        runBlocking { playFrom(controller, listOf(tide, salt), 1, album) }
        // More than two items means autoplay has already appended suggestions after salt.
        waitUntil { controller.mediaItemCount > 2 }
        // Only the first two ids, tide and salt, are passed; the autoplay suggestions are left
        // out.
        runBlocking { startRadioPlayback(salt, 1, app, controller, queueIds().take(2), mutableIntStateOf(1), mutableStateOf(null)) }
        val radio = listOf(salt.videoId) + runBlocking { YtMusicRepository.upNext(salt.videoId).getOrThrow() }.map { it.videoId }
        waitUntil { queueIds() == radio }
        // Suggestions fetched behind a seed left last halfway through the radio's edits would land now.
        val end = System.currentTimeMillis() + 2_000
        // waitUntil is used here as a plain two-second wait before the final comparison.
        waitUntil { System.currentTimeMillis() > end }
        assertEquals(radio, queueIds())
    }

    @Test
    fun autoplayAppendsWhenTheQueueRunsOutButNotUnderRepeatAll() {
        AppSettings.setAutoplay(true)
        runBlocking { playFrom(controller, listOf(tide), 0, album) }
        waitUntil { controller.mediaItemCount > 1 }
        val added = (1 until controller.mediaItemCount).map { controller.getMediaItemAt(it) }
        // Every item after tide must be marked autoplay and must differ from the seed; the next
        // line checks that none repeats.
        assertTrue(added.all { it.fromAutoplay && it.mediaId != tide.videoId })
        assertEquals(added.size, added.map { it.mediaId }.distinct().size)

        // With repeat all, the end of the queue loops back, so the queue never runs out and
        // autoplay has no reason to append.
        controller.repeatMode = Player.REPEAT_MODE_ALL
        runBlocking { playFrom(controller, listOf(salt), 0, album) }
        // After 3 s of playing, the queue is still just salt.
        waitUntil { controller.isPlaying && controller.currentPosition > 3_000 }
        assertEquals(listOf(salt.videoId), queueIds())
    }

    @Test
    fun removingTheTaskStopsTheMusicOnlyWithStopOnClose() {
        // The host exposes the running service, so onTaskRemoved is called on it directly, as the
        // system does when the task is removed.
        val service = PlaybackHost.service!!
        runBlocking { playFrom(controller, listOf(tide, salt), 0, album) }
        waitUntil { controller.isPlaying }
        service.onTaskRemoved(null)
        val at = controller.currentPosition
        waitUntil { controller.currentPosition > at + 1_000 }
        // With the setting at its default, playback keeps going: the position advanced by over a
        // second, and the shadow shows no stopSelf call.
        assertTrue(controller.isPlaying && !shadowOf(service).isStoppedBySelf)
        AppSettings.setStopOnTaskRemoved(true)
        service.onTaskRemoved(null)
        waitUntil { !controller.isPlaying }
        // With stopOnTaskRemoved set, the same call pauses playback and the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun sleepTimerPauses() {
        runBlocking { playFrom(controller, listOf(tide, salt), 0, album) }
        waitUntil { controller.isPlaying }
        SleepTimer.startAfterTrack()
        // "After this song" pauses where the song ends, and the timer is used up.
        waitUntil { !controller.playWhenReady }
        assertFalse(SleepTimer.afterTrack.value)
        controller.play()
        // A timed run this time. When it fires, the player pauses and deadline returns to null.
        SleepTimer.start(1)
        waitUntil { !controller.playWhenReady }
        assertEquals(null, SleepTimer.deadline.value)
    }

    @Test
    fun failingStreamIsRetriedThenSkippedWithItsReason() {
        // The stand-in offers this track's formats but refuses every URL.
        val wire = Song("ktHighWr003", "High Wire", "Stand-in")
        runBlocking { playFrom(controller, listOf(wire, salt), 0, album) }
        // Allows up to 90 s, because three tries at the failing track must pass before the queue
        // moves on to salt.
        waitUntil(90) { controller.currentMediaItem?.mediaId == salt.videoId && controller.isPlaying }
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // The toast starts with the try count, and the reason follows the colon.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Skipped after 3 tries: "))
    }
}
