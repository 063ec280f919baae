/*
 * Drives MainActivity's Library tab, with the PlaybackHost rule ordered before the compose rule.
 * One test checks the local music page's access prompt and that back closes it. Another removes a
 * song from an account playlist on StandInServer through the song's long-press sheet. The last
 * records three downloads by hand in DownloadStore and Downloads, then checks that the Downloads
 * page deletes only what its dialog confirms. shown() lets waits test for text without failing
 * when it is missing.
 */
package com.dorvavik.florobeat.ui.screens

import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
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
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.download.DownloadStore
import com.dorvavik.florobeat.download.Downloads
import com.dorvavik.florobeat.standin.StandInServer
import com.dorvavik.florobeat.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    /**
     * True when any node has the exact text; zero matches give false instead of an error.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun localMusicChipOpensAPageThatAsksForAccessAndBackCloses() {
        compose.onNodeWithText("Library").performClick()
        compose.onNodeWithText("Local music").performClick()
        // Waits up to 5 s for the access button before checking the explanation text.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Allow access").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Allow access to audio files to see your local music").assertIsDisplayed()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Back leaves the local music page and returns to the library, where the Replay entry
        // shows.
        compose.onNodeWithText("Your Replay").assertIsDisplayed()
    }

    // Tall, so the page's songs and the sheet's rows fit on the screen.
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun songSheetRemovesTheSongFromTheAccountPlaylist() {
        // The account cookie makes the library list the account's playlists from StandInServer.
        Innertube.setCookie(StandInServer.catalog.account.cookie)
        compose.onNodeWithText("Library").performClick()
        waitUntil { shown("Road Trip") }
        // Scrolls the playlist row into view before tapping it.
        compose.onNodeWithText("Road Trip").performScrollTo().performClick()
        waitUntil { shown("Lanterns") }
        compose.onNodeWithText("Lanterns").performTouchInput { longClick() }
        compose.onNodeWithText("Remove from playlist").performClick()
        // The song must be gone both from the page and from the playlist in StandInServer's
        // catalog.
        waitUntil { !shown("Lanterns") && StandInServer.catalog.playlist("PLstandinRoadTrip000001")!!.entries.none { it.videoId == "lcLantern02" } }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun downloadsPageDeletesOnlyTheConfirmedSelection() {
        val app = compose.activity.application
        // Three downloads recorded by hand: a file in the store and its record.
        val files = listOf("mvTideLine1" to "Tide Line", "mvSaltRoad2" to "Salt Road", "mvHarbor003" to "Harbor Lights").map { (id, title) ->
            val song = Song(id, title, "Marisol Vega")
            // 64 bytes make a file that exists; its name comes from DownloadStore.fileNameFor with
            // the m4a extension.
            File(DownloadStore.dir(app), DownloadStore.fileNameFor(song, "m4a")).apply { writeBytes(ByteArray(64)) }.also {
                val uri = Uri.fromFile(it).toString()
                // The first updater maps the id to the file's URI, the second maps it to a Meta
                // carrying the same URI.
                Downloads.record({ m -> m + (id to uri) }) { m -> m + (id to Downloads.Meta(id, title, song.artist, uri = uri)) }
            }
        }
        compose.onNodeWithText("Library").performClick()
        compose.onNodeWithText("Downloads").performClick()
        waitUntil { shown("Harbor Lights") }
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Tide Line").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Cancel").performClick()
        // Delete, a tap on Tide Line and Delete again lead to the confirmation; Cancel turns it
        // down, and this Delete asks once more.
        compose.onNodeWithText("Delete").performClick()
        // No file is removed before the dialog's own Delete.
        assertTrue(files.all { it.exists() })
        // The dialog's button is told apart from the page's Delete by having a dialog ancestor.
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitUntil { !shown("Tide Line") && shown("Salt Road") }
        assertEquals(listOf(false, true, true), files.map { it.exists() })
        // Only Tide Line's file and record are gone; the other two stay in Downloads.saved.
        assertEquals(setOf("mvSaltRoad2", "mvHarbor003"), Downloads.saved.value.keys)
    }
}
