/*
 * Checks that LyricsRepository.lyrics asks the enabled lyric sources in the given order against
 * StandInServer's providers, with AppSettings supplying the Paxsenix key. The call takes the video
 * id, title, artist, duration in ms, album, the enabled set, the order, and whether word-synced
 * lyrics are preferred. The tests show that a source that is disabled or has no key is passed
 * over, and that preferring word sync asks past a line-synced answer. They also show that null
 * comes back when no source has lyrics.
 */
package com.dorvavik.florobeat.data.lyrics

import androidx.test.core.app.ApplicationProvider
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The provider chain against the stand-in providers. */
@RunWith(RobolectricTestRunner::class)
class LyricsRepositoryTest {
    /**
     * Every source enabled. The tests remove entries from this set to turn sources off.
     */
    private val all = LyricsSource.entries.toSet()

    @Before
    fun setUp() {
        StandInServer.start()
        // AppSettings must be initialised before the key setters below can store a value.
        AppSettings.init(ApplicationProvider.getApplicationContext())
    }

    /**
     * Tide Line is 196000 ms long. By default every source is on, in enum order, with word sync
     * preferred.
     */
    private fun tideLine(sources: Set<LyricsSource> = all, order: List<LyricsSource> = LyricsSource.entries, prefer: Boolean = true) =
        runBlocking { LyricsRepository.lyrics("mvTideLine1", "Tide Line", "Marisol Vega", 196_000, "Low Tides", sources, order, prefer) }

    @Test
    fun wordSyncedWithBackingVocalsAndDuet() {
        AppSettings.setPaxSenixApiKey("px-standin-7f3a")
        // With a valid key and the default order, Paxsenix answers with word-synced lines.
        val lyrics = tideLine()!!
        assertEquals(LyricsSource.PAXSENIX, lyrics.source)
        val first = lyrics.lines.first()
        assertEquals(9000L, first.timeMs)
        assertEquals("Salt on the window and the tide coming in", first.text)
        assertTrue(lyrics.lines.all { it.isWordSynced })
        assertEquals("(for the boats)", lyrics.lines[1].background?.text)
        assertEquals(LyricAlignment.End, lyrics.lines[2].alignment)
    }

    @Test
    fun disabledOrKeylessSourceHandsOverToTheNext() {
        // Without a key Paxsenix is skipped; LRCLIB answers line-synced, with a stop mark before the break.
        AppSettings.setPaxSenixApiKey("")
        val lrclib = tideLine()!!
        assertEquals(LyricsSource.LRCLIB, lrclib.source)
        assertTrue(lrclib.lines.none { it.isWordSynced } && lrclib.lines.isSynced)
        assertEquals(24000L, lrclib.lines[3].sungUntilMs)
        // The user put Genius first, then turned LRCLIB off: Genius's plain lines with their labels.
        val genius = tideLine(all - LyricsSource.LRCLIB, listOf(LyricsSource.GENIUS, LyricsSource.LRCLIB, LyricsSource.PAXSENIX))!!
        assertEquals(LyricsSource.GENIUS, genius.source)
        assertEquals(listOf("[Verse 1]", "Salt on the window and the tide coming in"), genius.lines.take(2).map { it.text })
        // Genius returns plain, unsynced lines, with section labels such as [Verse 1] kept as
        // lines of their own.
        assertTrue(Genius.isSectionHeader(genius.lines[0].text) && !genius.lines.isSynced)
    }

    @Test
    fun preferringSyllablesAsksPastALineSyncedAnswer() {
        AppSettings.setPaxSenixApiKey("px-standin-7f3a")
        val order = listOf(LyricsSource.LRCLIB, LyricsSource.PAXSENIX, LyricsSource.GENIUS)
        // With LRCLIB first, preferring word sync moves on to Paxsenix. Without that preference,
        // LRCLIB's line-synced answer is kept.
        assertEquals(LyricsSource.PAXSENIX, tideLine(order = order, prefer = true)!!.source)
        assertEquals(LyricsSource.LRCLIB, tideLine(order = order, prefer = false)!!.source)
    }

    @Test
    fun emptyOrFailingProvidersGiveNoLyrics() = runBlocking {
        // A wrong key makes Paxsenix refuse (401); an instrumental has nothing at LRCLIB; nobody has Undertow.
        AppSettings.setPaxSenixApiKey("wrong")
        // Only Paxsenix is enabled and the album is null, so the refusal caused by the wrong key
        // leaves no source to fall back on.
        assertNull(LyricsRepository.lyrics("mvTideLine1", "Tide Line", "Marisol Vega", 196_000, null, setOf(LyricsSource.PAXSENIX), LyricsSource.entries, true))
        assertNull(LyricsRepository.lyrics("ktStatic002", "Static Bloom", "Kite Theory", 182_000, "Signal Fires", all, LyricsSource.entries, true))
        // This call has word sync not preferred, so even the plain path gives null when no
        // provider knows the song.
        assertNull(LyricsRepository.lyrics("mvUndertow4", "Undertow", "Marisol Vega", 178_000, "Low Tides", all, LyricsSource.entries, false))
    }
}
