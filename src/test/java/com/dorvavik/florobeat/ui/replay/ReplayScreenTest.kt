package com.dorvavik.florobeat.ui.replay

import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.dorvavik.florobeat.MainActivity
import com.dorvavik.florobeat.PlaybackHost
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.geometry.Offset
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReplayScreenTest {
    // MainActivity binds PlaybackService as it starts, so the host's part comes first.
    @get:Rule(order = 0)
    val host = PlaybackHost.rule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val intro = "Your Replay"
    private val minutes = "Not enough listening this month yet"

    private fun tapAt(x: Float) {
        compose.onRoot().performTouchInput { click(Offset(width * x, height * 0.6f)) }
        // Long enough for the pager to settle, well short of a page's own time.
        compose.mainClock.advanceTimeBy(1_000)
    }

    @Test
    fun storyStepsForwardAndBack() {
        // Replay opens from the library.
        compose.onNodeWithText("Library").performClick()
        compose.onNodeWithText(intro).performClick()
        // The story moves on by itself, so the test drives the clock.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText(intro).assertIsDisplayed()
        // Right of the left third steps forward, the left third steps back.
        tapAt(0.8f)
        compose.onNodeWithText(minutes).assertIsDisplayed()
        tapAt(0.1f)
        compose.onNodeWithText(intro).assertIsDisplayed()

        // Holding pauses the page; once released it runs out and the story moves on.
        compose.onRoot().performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(10_000)
        compose.onNodeWithText(intro).assertIsDisplayed()
        compose.onRoot().performTouchInput { up() }
        compose.mainClock.advanceTimeBy(7_000)
        compose.onNodeWithText(minutes).assertIsDisplayed()
    }
}
