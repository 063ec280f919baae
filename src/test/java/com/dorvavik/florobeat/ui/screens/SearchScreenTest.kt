package com.dorvavik.florobeat.ui.screens

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.dorvavik.florobeat.MainActivity
import com.dorvavik.florobeat.PlaybackHost
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Tall enough for the albums below the songs.
@Config(qualifiers = "w411dp-h891dp")
class SearchScreenTest {
    @get:Rule(order = 0)
    val host = PlaybackHost.rule()

    // The v1 rule, so view-model coroutines run on the real main looper.
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** Waits for [done], moving the main looper's clock on so the player gets on with its work. */
    private fun waitUntil(done: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        done()
    }

    @Test
    fun submittedSearchShowsTheResultsAndATappedSongPlays() {
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("marisol")
        compose.onNode(hasSetTextAction()).performImeAction()
        waitUntil { compose.onAllNodesWithText("Low Tides").fetchSemanticsNodes().isNotEmpty() }
        // Each heading shows as a filter chip and above its section.
        compose.onAllNodesWithText("Songs").assertCountEquals(2)
        compose.onAllNodesWithText("Albums").assertCountEquals(2)

        compose.onNodeWithText("Salt Road").performClick()
        val app = compose.activity.application
        val controller = PlaybackHost.connect(app)
        waitUntil { controller.currentMediaItem?.mediaId == "mvSaltRoad2" && controller.isPlaying }
        controller.release()
    }
}
