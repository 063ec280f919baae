package com.dorvavik.florobeat

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val host = PlaybackHost.rule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun tabsSwitchOnClick() {
        compose.onNodeWithText("Home").assertIsSelected()
        compose.onNodeWithText("Explore").performClick()
        compose.onNodeWithText("Explore").assertIsSelected()
        compose.onNodeWithText("Home").assertIsNotSelected()
        // Search is the standalone icon tab.
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNodeWithContentDescription("Search").assertIsSelected()
    }

    @Test
    fun resourcesLoadThroughR() {
        val res = compose.activity.resources
        assertEquals("Radio started from Song A", res.getString(R.string.radio_started, "Song A"))
        assertEquals("3 songs added to queue", res.getQuantityString(R.plurals.songs_added_to_queue, 3, 3))
        assertEquals("1 song will play next", res.getQuantityString(R.plurals.songs_will_play_next, 1, 1))
    }
}
