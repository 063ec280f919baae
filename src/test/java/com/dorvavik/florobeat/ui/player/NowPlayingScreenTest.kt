/*
 * Drives MainActivity's full-screen player against the real playback service, using a
 * MediaController from PlaybackHost.connect to start playback and to read the service's queue and
 * state. Before each test three songs are played from index 0 and the player is opened by tapping
 * the artist on the bar; each test then acts through the UI, through the queue, the More sheet or
 * back, and polls until the controller or StandInServer's catalog shows the effect. The host rule
 * is ordered before the activity rule so the service exists when the activity starts. After each
 * test the controller is released and the sleep timer cancelled.
 */
package com.dorvavik.florobeat.ui.player

import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.media3.session.MediaController
import com.dorvavik.florobeat.MainActivity
import com.dorvavik.florobeat.PlaybackHost
import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.playback.SleepTimer
import com.dorvavik.florobeat.playback.playSongs
import com.dorvavik.florobeat.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The player over the tabs, acting on the real service through the activity's controller. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h880dp")
class NowPlayingScreenTest {
    @get:Rule(order = 0)
    val host = PlaybackHost.rule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Each song uses its id as its title too, so queue rows are found by id and queue() compares
     * directly with this list.
     */
    private val ids = listOf("mvTideLine1", "mvSaltRoad2", "mvHarbor003")
    private lateinit var controller: MediaController

    /**
     * Polls with the shared helper's default limit, then lets compose go idle so the UI matches
     * the state just reached.
     */
    private fun waitUntil(done: () -> Boolean) {
        com.dorvavik.florobeat.waitUntil(done = done)
        compose.waitForIdle()
    }

    /**
     * Media ids of the controller's queue in order, index 0 first.
     */
    private fun queue() = (0 until controller.mediaItemCount).map { controller.getMediaItemAt(it).mediaId }
    /**
     * Matches either visible text or a test tag, which is how the nowPlaying and queue screens are
     * found; runCatching turns a failed assertExists, whether no match or more than one, into
     * false.
     */
    private fun shown(text: String) = runCatching { compose.onNode(hasText(text) or hasTestTag(text)).assertExists() }.isSuccess

    @Before
    fun openPlayer() {
        val app = compose.activity.application
        controller = PlaybackHost.connect(app)
        // Starting at index 0 makes ids[0] the playing song in every test.
        playSongs(controller, ids.map { Song(it, it, "Stand-in") }, 0)
        // The stand-in artist shows only on the bar's now-playing accessory.
        waitUntil { controller.isPlaying && shown("Stand-in") }
        compose.onNodeWithText("Stand-in").performClick()
        waitUntil { shown("nowPlaying") }
    }

    @After
    fun release() {
        controller.release()
        SleepTimer.cancel()
    }

    private fun openQueue() {
        compose.onNodeWithContentDescription("Queue").performClick()
        waitUntil { shown("queue") }
    }

    private fun sheet(action: String) {
        // Opens the More sheet and taps the named action in it; callers then wait on the service
        // or the catalog.
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText(action).performClick()
    }

    @Test
    fun closesOnBack() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitUntil { !shown("nowPlaying") }
    }

    @Test
    fun dragMovesTheItemInTheServiceQueue() {
        openQueue()
        // The playing row stays put, so the first handle is the second song's: it goes below the third.
        compose.onAllNodesWithContentDescription("Drag to reorder", useUnmergedTree = true)[0].performTouchInput {
            down(center)
            // Twelve steps of 10 px, 120 px down in all, which carries the row past the third one.
            repeat(12) { moveBy(Offset(0f, 10f)) }
            up()
        }
        waitUntil { queue() == listOf(ids[0], ids[2], ids[1]) }
    }

    @Test
    fun removeAndJumpActOnTheRightIndex() {
        openQueue()
        // The first remove button is ids[1]'s, so the playing song stays at index 0.
        compose.onAllNodesWithContentDescription("Remove from queue")[0].performClick()
        waitUntil { queue() == listOf(ids[0], ids[2]) }
        // Limited to the queue's own nodes, since the title can show elsewhere on screen; ids[2]
        // now sits at index 1.
        compose.onNode(hasText(ids[2]) and hasAnyAncestor(hasTestTag("queue"))).performClick()
        waitUntil { controller.currentMediaItemIndex == 1 }
    }

    @Test
    fun playNextAndAddToQueueReachTheService() {
        sheet("Play next")
        // Play next puts a second copy of the playing song straight after it.
        waitUntil { queue() == listOf(ids[0], ids[0], ids[1], ids[2]) }
        sheet("Add to queue")
        // Add to queue appends the playing song at the end.
        waitUntil { queue() == listOf(ids[0], ids[0], ids[1], ids[2], ids[0]) }
    }

    @Test
    fun sleepTimerPausesPlayback() {
        sheet("Sleep timer")
        // Its back button leads to the actions again.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Sleep timer").performClick()
        compose.onNodeWithText("5 minutes").performClick()
        assertTrue(controller.isPlaying)
        // Moves the main looper's clock on by the timer's five minutes, so the timer fires without
        // a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        waitUntil { !controller.isPlaying }
    }

    @Test
    fun copyLogPutsTheTrackLogOnTheClipboard() {
        sheet("Copy track log")
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        waitUntil { clipboard.primaryClip != null }
        // The log opens with "<title> - <artist>", and here the title is the id.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.startsWith("${ids[0]} - Stand-in\n"))
    }

    @Test
    fun dislikeThenUndoLeavesTheSongIndifferent() {
        // The account cookie lets the rating reach StandInServer's account.
        Innertube.setCookie(StandInServer.catalog.account.cookie)
        sheet("Dislike")
        waitUntil { ids[0] in StandInServer.catalog.account.disliked }
        sheet("Undo dislike")
        waitUntil { ids[0] !in StandInServer.catalog.account.disliked }
    }

    @Test
    fun pickerListsTheAccountPlaylistsBeforeTheLibraryOpens() {
        Innertube.setCookie(StandInServer.catalog.account.cookie)
        sheet("Add to playlist")
        waitUntil { shown("Road Trip") }
        compose.onNodeWithText("Road Trip").performClick()
        // The picked playlist in StandInServer's catalog now holds the playing song.
        waitUntil { StandInServer.catalog.playlist("PLstandinRoadTrip000001")!!.entries.any { it.videoId == ids[0] } }
    }

    @Test
    fun nerdStatsShowThePlayingStreamAndTheLogCarriesIt() {
        AppSettings.setShowNerdStats(true)
        // The stand-in's best format is Opus in WebM, whose bitrate only the resolver's pick gives.
        waitUntil { shown("Opus · 160 kbps · 48.0 kHz") }
        compose.onNodeWithText("Opus · 160 kbps · 48.0 kHz").performClick()
        // Tapping the stats line expands it to add the channels and the source.
        waitUntil { shown("Opus · 160 kbps · 48.0 kHz · 2 ch · YouTube Music") }
        sheet("Copy track log")
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        // The track log gives the same stream facts in a different order.
        waitUntil { "Stream: Opus · 48.0 kHz · 2 ch · 160 kbps · from YouTube Music" in clipboard.primaryClip?.getItemAt(0)?.text.toString() }
    }

    @Test
    fun aMusicVideoSwitchesToItsRecordingByItselfOnceAndByHand() {
        val video = Song("ktSignalVid", "Kite Theory - Signal Fires", "Kite Theory")
        // Lets compose go idle before reading the current media id.
        fun playing(id: String) = compose.waitForIdle().let { controller.currentMediaItem?.mediaId == id }
        // With music-only preferred, the video is meant to give way to its recording, ktSignal001,
        // with no user action.
        AppSettings.setPreferMusicOnly(true)
        playSongs(controller, listOf(video), 0)
        // Paused, so the stand-in's short tone can't end before a switch.
        controller.pause()
        waitUntil { playing("ktSignal001") }
        // Reverted, the video is kept: it plays on, with no switch running or done.
        sheet("Revert to original")
        controller.play()
        // More than 2 s of the video playing shows that no automatic switch ran again.
        waitUntil { playing(video.videoId) && controller.currentPosition > 2_000 }
        assertTrue(playing(video.videoId) && shown("Convert to audio"))
        controller.pause()
        // The service's own position: a controller's is an estimate.
        val player = PlaybackHost.service!!.player!!
        val position = player.currentPosition
        compose.onNodeWithText("Convert to audio").performClick()
        // The recording takes over at or after the point where the video was paused.
        waitUntil { playing("ktSignal001") && player.currentPosition >= position }
    }
}
