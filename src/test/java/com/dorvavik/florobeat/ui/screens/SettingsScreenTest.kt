/*
 * Drives MainActivity's settings screen, with the PlaybackHost rule ordered before the compose
 * rule. Tests act through row clicks and check the results in AppSettings, files, shared
 * preferences, Downloads or StandInServer. Robolectric shadows play the system's part: pick()
 * answers the document picker the activity last launched, and the package manager and permission
 * shadows set the installed version, the install permission and the notification permission.
 * awaitText waits on screen text, while the shared waitUntil polls state that changes away from
 * the UI.
 */
package com.dorvavik.florobeat.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.dorvavik.florobeat.MainActivity
import com.dorvavik.florobeat.PlaybackHost
import com.dorvavik.florobeat.waitUntil
import com.dorvavik.florobeat.data.lyrics.LyricsSource
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.data.sources.SourceRegistry
import com.dorvavik.florobeat.data.stats.ListeningStats
import com.dorvavik.florobeat.download.Downloads
import com.dorvavik.florobeat.standin.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = 0)
    val host = PlaybackHost.rule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun openSettings() = compose.onNodeWithText("Settings").performClick()

    /**
     * Scrolls the row into view first, so rows further down the list can be tapped.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Waits up to 15 s; with substring true, text that only contains the given words also matches.
     */
    private fun awaitText(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** The system document picker's answer: the file the user picked. */
    private fun pick(file: File) {
        val activity = shadowOf(compose.activity)
        // Answers the activity most recently started for a result with RESULT_OK and the file's
        // URI, so it must come after the click that opened the picker.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun searchShowsOnlyMatchingRows() {
        openSettings()
        // The first text field on the screen is the settings search.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("lyrics")
        compose.onNodeWithText("Synced lyrics").assertExists()
        compose.onNodeWithText("Lyrics sources").assertExists()
        compose.onNodeWithText("Reduce animation").assertDoesNotExist()
        compose.onNodeWithText("Spatial audio").assertDoesNotExist()
        compose.onNodeWithText("No settings match your search").assertDoesNotExist()
        // Replacing rather than appending the text leaves only the unmatched query in the field.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("no such setting")
        compose.onNodeWithText("Synced lyrics").assertDoesNotExist()
        compose.onNodeWithText("No settings match your search").assertExists()
    }

    @Test
    fun aToggleSurvivesARestart() {
        openSettings()
        click("Reduce animation")
        // A new init re-reads the stored settings, as the next start of the app does.
        AppSettings.init(compose.activity)
        assertTrue(AppSettings.reduceAnimation.value)
        // The switch on screen shows the same stored state.
        compose.onNode(hasText("Reduce animation") and isToggleable()).assertIsOn()
    }

    @Test
    fun lyricsSourceDraggedDownThenBackSavesEachOrder() {
        // The first three entries in declared order, which is also the order the list starts in.
        val (paxsenix, lrclib, genius) = LyricsSource.entries
        openSettings()
        click("Lyrics sources")
        val handles = { compose.onAllNodesWithContentDescription("Drag to reorder", useUnmergedTree = true) }
        // Distance from one handle to the next, so a drag by it moves a row one place.
        val pitch = handles()[1].fetchSemanticsNode().boundsInRoot.top - handles()[0].fetchSemanticsNode().boundsInRoot.top
        // Ten equal steps from the handle's centre: down for a positive distance, up for a
        // negative one.
        fun drag(row: Int, by: Float) = handles()[row].performTouchInput {
            down(center)
            repeat(10) { moveBy(Offset(0f, by / 10)) }
            up()
        }
        drag(0, pitch)
        // Dragging row 0 down one place swaps the first two sources, and the new order is saved
        // straight away.
        assertEquals(listOf(lrclib, paxsenix, genius), AppSettings.lyricsSourceOrder.value)
        // The same row again, from the place it was saved in.
        drag(1, -pitch)
        assertEquals(listOf(paxsenix, lrclib, genius), AppSettings.lyricsSourceOrder.value)
    }

    @Test
    fun exportThenImportReportsTheMonths() {
        // One play of 180 000 ms makes a single month of stats, which the messages count as 1
        // month.
        ListeningStats.record(Song("v1", "First Light", "Aurora Lane"), 180_000)
        val file = File(compose.activity.cacheDir, "backup.json")
        openSettings()
        click("Export listening stats")
        // Export opened the document picker, and pick() answers it with the cache file.
        pick(file)
        awaitText("Exported 1 month of listening stats")
        click("Import listening stats")
        pick(file)
        // The import message holds more text around this phrase, hence the substring match.
        awaitText("Imported 1 month of listening stats", substring = true)
    }

    @Test
    fun updateCheckFindsTheNewerReleaseAndDownloadsItsApk() {
        val app = compose.activity
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // An installed version of 1.1.0 equals the release on offer, so no update is found.
        installed.versionName = "1.1.0"
        openSettings()
        click("Check for updates")
        awaitText("You're using the latest version")

        // With 1.0.0 installed, release 1.1.0 is newer and is offered.
        installed.versionName = "1.0.0"
        click("Check for updates")
        awaitText("Version 1.1.0 is available")
        click("Download")
        awaitText("Install now")
        // An APK is a zip archive, so the downloaded file must begin with the "PK" signature.
        assertEquals("PK", File(app.cacheDir, "updates/update.apk").readBytes().copyOf(2).decodeToString())

        // Installing waits for the user's leave to install apps.
        click("Install now")
        compose.onNodeWithText("Allow installing updates").assertExists()
        compose.onNodeWithText("Later").performClick()
        // Once installs may be requested, the next tap goes straight to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("Install now")
        // The install intent carries the APK MIME type.
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
    }

    @Test
    fun losslessChosenInSettingsSavesTheAddonsFlacAndHighTheLossyStream() {
        // Registers the sample addon, identified from its manifest URL on StandInServer, before
        // any download runs.
        runBlocking { SourceRegistry.identify(StandInServer.start() + "/addons/sample/manifest.json", null).getOrThrow().also { SourceRegistry.save(it) } }
        fun download(song: Song): String? {
            Downloads.download(compose.activity, song)
            waitUntil(90) { song.videoId in Downloads.savedMetadata.value }
            // Starts a download, waits up to 90 for its metadata and returns the format recorded
            // there.
            return Downloads.savedMetadata.value.getValue(song.videoId).downloadFormat
        }
        openSettings()
        click("Download quality")
        compose.onNodeWithText("Lossless").performClick()
        // Lossless is served by the addon as flac.
        assertEquals("flac", download(Song("mvTideLine1", "Tide Line", "Marisol Vega", duration = "3:16")))
        click("Download quality")
        compose.onNodeWithText("High (256 kbps)").performClick()
        // High takes the lossy stream, saved as m4a.
        assertEquals("m4a", download(Song("mvSaltRoad2", "Salt Road", "Marisol Vega", duration = "3:16")))
    }

    @Test
    fun pushOffLeavesTheTopicsAndOnAsksLeaveThenFollowsThem() {
        val app = compose.activity.application
        // Topics stored in the push_messaging preferences; when none are stored the set is empty.
        val topics = { app.getSharedPreferences("push_messaging", 0).getStringSet("topics", null).orEmpty() }
        // Push starts on, following the updates topic.
        waitUntil { topics() == setOf("updates") }
        openSettings()
        click("Push notifications")
        // Turning push off drops every topic.
        assertEquals(emptySet<String>(), topics())
        // Refused: the row stays off and says why.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("Push notifications")
        // The permission answer is delivered by hand as a refusal, under the last request's code.
        compose.activity.activityResultRegistry.dispatchResult(shadowOf(compose.activity).lastRequestedPermission.requestCode, false)
        awaitText("Allow notifications for FloroBeat to turn this on")
        compose.onNode(hasText("Push notifications") and isToggleable()).assertIsOff()
        // Given: the answer comes at once and the topics are followed again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("Push notifications")
        waitUntil { topics() == setOf("updates") }
        compose.onNode(hasText("Push notifications") and isToggleable()).assertIsOn()
    }
}
