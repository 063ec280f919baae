/*
 * Drives the Last.fm login dialog with Compose UI tests under Robolectric, using ScrobbleStandIn's
 * credentials, and then checks what AppSettings holds. Each test goes through logIn, which puts
 * LastfmLoginDialog into MainActivity, types into the Username and Password fields and clicks Sign
 * in. The shared `show` state is handed to the dialog and read both by the content lambda and by
 * the tests. A good login must set it to false and leave a session key with scrobbling on. A bad
 * one must leave it true, show the server's failure text and leave scrobbling off.
 */
package com.dorvavik.florobeat.data.scrobbling

import androidx.compose.runtime.mutableStateOf
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dorvavik.florobeat.MainActivity
import com.dorvavik.florobeat.PlaybackHost
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.standin.ScrobbleStandIn
import com.dorvavik.florobeat.ui.screens.LastfmLoginDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The login dialog against the stand-in Last.fm. */
@RunWith(RobolectricTestRunner::class)
class LastfmLoginTest {
    // MainActivity binds PlaybackService as it starts, so the host's part comes first.
    @get:Rule(order = 0)
    val host = PlaybackHost.rule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The dialog gets this state and is expected to set it to false when it closes, which also
     * removes it from the composition through the `if` in logIn.
     */
    private val show = mutableStateOf(true)

    @Before
    fun setUp() {
        // Clears the stored username so that a name left by an earlier test cannot satisfy the
        // good-login assertion without a new login.
        AppSettings.setLastfmUsername("")
    }

    private fun logIn(user: String, password: String) {
        // Settings will place the dialog; here it replaces the activity's content.
        compose.runOnUiThread { compose.activity.setContent { if (show.value) LastfmLoginDialog(show) } }
        compose.onNodeWithText("Username").performTextInput(user)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
    }

    @Test
    fun goodLoginStoresTheSessionAndEnablesScrobbling() {
        logIn(ScrobbleStandIn.LASTFM_USER, ScrobbleStandIn.LASTFM_PASSWORD)
        // The sign-in is still in progress when the click returns, so this waits up to 10 seconds
        // for the dialog to close itself.
        compose.waitUntil(10_000) { !show.value }
        assertEquals(ScrobbleStandIn.LASTFM_USER, AppSettings.lastfmUsername.value)
        assertTrue(AppSettings.lastfmSessionKey.value.isNotBlank())
        assertTrue(AppSettings.lastfmEnabled.value)
    }

    @Test
    fun badLoginShowsTheServerMessageAndKeepsTheDialog() {
        // Scrobbling is turned off first, so the assertFalse at the end shows that a failed login
        // does not switch it on, whatever an earlier test left.
        AppSettings.setLastfmEnabled(false)
        logIn(ScrobbleStandIn.LASTFM_USER, "not-the-password")
        compose.waitUntil(10_000) {
            // Matched as a substring because the dialog may show the server message inside longer
            // text.
            compose.onAllNodesWithText("Authentication Failed", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(show.value)
        assertFalse(AppSettings.lastfmEnabled.value)
    }
}
