package com.dorvavik.florobeat.ui.screens

import android.os.Looper
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dorvavik.florobeat.MainActivity
import com.dorvavik.florobeat.PlaybackHost
import com.dorvavik.florobeat.data.interest.InterestService
import com.dorvavik.florobeat.data.model.UiState
import com.dorvavik.florobeat.ui.MainViewModel
import androidx.lifecycle.ViewModelProvider
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The v2 rule runs the screen's coroutines on the main thread, as a device does, so a card's
// search hands its songs to the controller there.
// Tall enough that the Made for you pills show below Recently played.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeScreenTest {
    @get:Rule(order = 0)
    val host = PlaybackHost.rule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun dailyMixTitleReadsOnTheLightPlaceholder() {
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Daily mix").fetchSemanticsNodes().isNotEmpty() }
        val pixels = compose.onNodeWithText("Daily mix", useUnmergedTree = true).captureToImage().toPixelMap()
        val luminance = (0 until pixels.width).flatMap { x -> (0 until pixels.height).map { y -> pixels[x, y].luminance() } }
        // The text's own colour against what is drawn behind it.
        assertTrue(luminance.max() - luminance.min() > 0.5f)
    }

    @Test
    fun madeForYouPlaysTheTopArtistsSongs() {
        val service = PlaybackHost.service!!
        val session = service.mediaSession!!
        // Home's load shuffles the top artists; a like afterwards ranks its artist first again, and
        // the pill's query is "<artist> songs" or "<artist> popular songs".
        val viewModel = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText("Made for you").fetchSemanticsNodes().isNotEmpty() &&
                (viewModel.home.value as? UiState.Success)?.data.orEmpty().any { it.title == "Quick picks" }
        }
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
