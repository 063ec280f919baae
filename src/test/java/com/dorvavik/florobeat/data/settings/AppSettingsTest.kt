/*
 * Checks that AppSettings and SearchHistory keep their values in SharedPreferences. Each test
 * writes through the setters and then calls init again with the same context, which reloads the
 * state as a new process would. Besides plain values, the tests cover an enum, an ordered list, a
 * set, a once-per-version flag and a recent-first search history with removal and clearing. Every
 * assertion after a re-init can only pass if the value was written to storage.
 */
package com.dorvavik.florobeat.data.settings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dorvavik.florobeat.data.lyrics.LyricsSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    // A new init re-reads every setting from SharedPreferences, as after a process restart:
    // a value that was not written would come back as its default.
    @Test
    fun settingsSurviveARestart() {
        AppSettings.init(context)
        AppSettings.setLiquidGlass(false)
        AppSettings.setLastfmSessionKey("session")
        AppSettings.setDownloadQuality(DownloadQuality.LOSSLESS)
        // Reversing the enum order and keeping only the last source check that both list order and
        // set membership survive the reload.
        AppSettings.setLyricsSourceOrder(LyricsSource.entries.reversed())
        AppSettings.setLyricsSources(setOf(LyricsSource.entries.last()))

        AppSettings.init(context)

        assertFalse(AppSettings.liquidGlass.value)
        assertEquals("session", AppSettings.lastfmSessionKey.value)
        assertEquals(DownloadQuality.LOSSLESS, AppSettings.downloadQuality.value)
        assertEquals(LyricsSource.entries.reversed(), AppSettings.lyricsSourceOrder.value)
        assertEquals(setOf(LyricsSource.entries.last()), AppSettings.lyricsSources.value)
    }

    @Test
    fun versionUpdateIsConsumedOncePerVersion() {
        AppSettings.init(context)
        // The first call for version 30 returns true and a repeat returns false. After a re-init
        // it is still false, so the consumed version is stored. Version 31 is new and returns true
        // exactly once.
        assertTrue(AppSettings.consumeVersionUpdate(30))
        assertFalse(AppSettings.consumeVersionUpdate(30))
        AppSettings.init(context)
        assertFalse(AppSettings.consumeVersionUpdate(30))
        assertTrue(AppSettings.consumeVersionUpdate(31))
        assertFalse(AppSettings.consumeVersionUpdate(31))
    }

    @Test
    fun searchHistoryKeepsRecentFirstWithoutDuplicatesAndPersists() {
        SearchHistory.init(context)
        SearchHistory.add("adele")
        SearchHistory.add("queen")
        // "Adele " is trimmed and matched to "adele" without regard to case. It replaces the older
        // entry and moves to the front with its new spelling, giving ["Adele", "queen"].
        SearchHistory.add("Adele ")
        assertEquals(listOf("Adele", "queen"), SearchHistory.recent.value)

        SearchHistory.init(context)
        assertEquals(listOf("Adele", "queen"), SearchHistory.recent.value)

        // Removing an entry and clearing the history are each followed by a re-init, so the test
        // checks both the in-memory list and what was stored.
        SearchHistory.remove("queen")
        SearchHistory.init(context)
        assertEquals(listOf("Adele"), SearchHistory.recent.value)

        SearchHistory.clear()
        SearchHistory.init(context)
        assertEquals(emptyList<String>(), SearchHistory.recent.value)
    }
}
