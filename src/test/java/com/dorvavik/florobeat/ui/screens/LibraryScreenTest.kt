package com.dorvavik.florobeat.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dorvavik.florobeat.MainActivity
import com.dorvavik.florobeat.PlaybackHost
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    @get:Rule(order = 0)
    val host = PlaybackHost.rule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun localMusicChipOpensAPageThatAsksForAccessAndBackCloses() {
        compose.onNodeWithText("Library").performClick()
        compose.onNodeWithText("Local music").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Allow access").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Allow access to audio files to see your local music").assertIsDisplayed()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Your Replay").assertIsDisplayed()
    }
}
