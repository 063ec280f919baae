/*
 * Renders LyricsPanel on its own for one song served by StandInServer, with the playback position
 * read from a field the test changes and seeks captured into a local. The compose clock is stopped
 * and stepped by hand, so each check comes after advancing it: first the lines must appear, then a
 * new position moves the focused line, then tapping a line reports that line's start time. A rule
 * chain installs PlaybackHost before the activity starts and uninstalls it after the activity is
 * gone.
 */
package com.dorvavik.florobeat.ui.player

import androidx.activity.compose.setContent
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.Dp
import androidx.test.core.app.ApplicationProvider
import com.dorvavik.florobeat.MainActivity
import com.dorvavik.florobeat.PlaybackHost
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The panel on a stand-in song: it scrolls with the position and seeks on a tap. */
@RunWith(RobolectricTestRunner::class)
class LyricsPanelTest {
    /**
     * Not annotated as a rule on its own: the chain below runs it inside the host's install and
     * uninstall.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    // The activity binds the playback service as it starts, so the host installs it first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { PlaybackHost.install(ApplicationProvider.getApplicationContext()) }
        override fun after() = PlaybackHost.uninstall()
    }).around(compose)

    /**
     * The panel reads this through its position lambda, so a change only shows once frames are
     * advanced.
     */
    private var position = 6_000L

    /**
     * Top edge of the text's node in root coordinates, used to compare where the lines sit.
     */
    private fun top(text: String): Dp = compose.onNodeWithText(text).getBoundsInRoot().top

    // The panel's clock runs every frame, so the test drives the frames itself.
    private fun advanceUntil(condition: () -> Boolean) {
        // At most 300 steps of 50 ms of frame time, 15 s in all; the 10 ms real sleep gives work
        // off the test clock time to land.
        repeat(300) {
            if (condition()) return
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    /**
     * True when any node carries the exact text, without failing when there is none.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun syncedLinesFollowThePositionAndSeek() {
        StandInServer.start()
        AppSettings.setPaxSenixApiKey("")
        var seeked = -1L
        // From here frames only run when the test advances the clock.
        compose.mainClock.autoAdvance = false
        compose.runOnUiThread {
            compose.activity.setContent {
                // The song is 221 000 ms long, and seeks are stored in seeked.
                LyricsPanel(Song("mvSaltRoad2", "Salt Road", "Marisol Vega", albumName = "Low Tides"), 221_000, { position }, { seeked = it })
            }
        }
        advanceUntil { shown("Down the salt road in the morning light") }
        // Two more seconds of frames let the panel settle at 6 s before this line's top is taken
        // as the focus place.
        compose.mainClock.advanceTimeBy(2_000)
        val focus = top("Down the salt road in the morning light")
        // Into the chorus: its second line takes the focus place.
        position = 25_000
        compose.mainClock.advanceTimeBy(2_000)
        // Within 4 dp the chorus's second line now sits where the earlier line sat, and the
        // chorus's first line sits above it.
        assertEquals(focus.value, top("All the way down to the sea").value, 4f)
        assertTrue(top("Walk with me, walk with me") < focus)
        compose.onNodeWithText("Every house is sleeping and the sky is white").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        // The tapped line's start time, 9 100 ms, is what the panel passes to the seek lambda.
        assertEquals(9_100L, seeked)
    }
}
