package com.dorvavik.florobeat

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Tall enough that home's song shelves sit above the tab bar, even after the mixes of three top
// artists that earlier tests left.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class MainActivityTest {
    @get:Rule(order = 0)
    val host = PlaybackHost.rule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun tabsSwitchOnClick() {
        // The tab, not the page's heading of the same name.
        fun tab(name: String) = compose.onNode(hasText(name) and isSelectable())
        tab("Home").assertIsSelected()
        tab("Explore").performClick()
        tab("Explore").assertIsSelected()
        tab("Home").assertIsNotSelected()
        // Search is the standalone icon tab.
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNodeWithContentDescription("Search").assertIsSelected()
    }

    @Test
    fun tappingAHomeSongPlaysIt() {
        val service = PlaybackHost.service!!
        // The tap plays through the app's controller once it has connected.
        val session = service.mediaSession!!
        compose.waitUntil(30_000) {
            session.connectedControllers.any { !session.isMediaNotificationController(it) } &&
                compose.onAllNodesWithText("Tide Line").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onAllNodesWithText("Tide Line")[0].performClick()
        val player = service.player!!
        // The player's work is posted with delays, which the host's paused clock runs only as it moves.
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            player.currentMediaItem?.mediaId == "mvTideLine1" && player.isPlaying
        }
    }

    @Test
    fun resourcesLoadThroughR() {
        val res = compose.activity.resources
        assertEquals("Radio started from Song A", res.getString(R.string.radio_started, "Song A"))
        assertEquals("3 songs added to queue", res.getQuantityString(R.plurals.songs_added_to_queue, 3, 3))
        assertEquals("1 song will play next", res.getQuantityString(R.plurals.songs_will_play_next, 1, 1))
    }
}
