package com.dorvavik.florobeat.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import com.dorvavik.florobeat.MainActivity
import com.dorvavik.florobeat.PlaybackHost
import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.standin.StandInServer
import com.dorvavik.florobeat.waitUntil
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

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

    // Tall, so the page's songs and the sheet's rows fit on the screen.
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun songSheetRemovesTheSongFromTheAccountPlaylist() {
        Innertube.setCookie(StandInServer.catalog.account.cookie)
        fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        compose.onNodeWithText("Library").performClick()
        waitUntil { shown("Road Trip") }
        compose.onNodeWithText("Road Trip").performScrollTo().performClick()
        waitUntil { shown("Lanterns") }
        compose.onNodeWithText("Lanterns").performTouchInput { longClick() }
        compose.onNodeWithText("Remove from playlist").performClick()
        waitUntil { !shown("Lanterns") && StandInServer.catalog.playlist("PLstandinRoadTrip000001")!!.entries.none { it.videoId == "lcLantern02" } }
    }
}
