package com.dorvavik.florobeat.ui.screens

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.dorvavik.florobeat.MainActivity
import com.dorvavik.florobeat.PlaybackHost
import com.dorvavik.florobeat.data.interest.InterestService
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The v2 rule runs the screen's coroutines on the main thread, as a device does, so a card's
// search hands its songs to the controller there.
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule(order = 0)
    val host = PlaybackHost.rule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun madeForYouPlaysTheTopArtistsSongs() {
        val service = PlaybackHost.service!!
        val session = service.mediaSession!!
        // Home's load shuffles the top artists; a like afterwards ranks its artist first again, and
        // the pill's query is "<artist> songs" or "<artist> popular songs".
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Quick picks").fetchSemanticsNodes().isNotEmpty() }
        InterestService.notifyRatingChanged("Marisol Vega", isLiked = true)
        val pill = hasText("Marisol Vega Mix") or hasText("Marisol Vega Hits")
        compose.waitUntil(30_000) {
            session.connectedControllers.any { !session.isMediaNotificationController(it) } &&
                compose.onAllNodes(pill).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onAllNodes(pill)[0].performClick()
        val player = service.player!!
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            player.currentMediaItem?.mediaMetadata?.artist == "Marisol Vega" && player.isPlaying
        }
    }
}
