/*
 * Checks that LyricsTranslation.translate translates line by line through the service
 * StandInServer provides and reuses its disk cache later, keeping each line's timing. It also
 * checks that TranslationToggleAction sets a UI state and shows a toast when the target language
 * matches the lyrics or the service refuses it.
 */
package com.dorvavik.florobeat.data.lyrics

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.standin.StandInServer
import com.dorvavik.florobeat.ui.haptics.Haptics
import com.dorvavik.florobeat.ui.player.LyricsTranslationUiState
import com.dorvavik.florobeat.ui.player.TranslationToggleAction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LyricsTranslationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Two sung lines, then an empty timed line at 20 s. That last timestamp is what gives the
     * second line its end.
     */
    private val lines = parseLrc("[00:09.00]Salt on the window and the tide coming in\n[00:12.80]Follow the tide line home to me\n[00:20.00]")

    @Before
    fun setUp() {
        StandInServer.start()
    }

    @Test
    fun translatesThenServesFromTheCache() = runBlocking {
        // The cast throws if translate returns any Result other than Translated.
        val first = LyricsTranslation.translate(context, "mvTideLine1", lines, "es") as LyricsTranslation.Result.Translated
        assertEquals(listOf("Sal en el ventana y el marea llegando en", "Sigue el marea línea casa a mí"), first.lines.map { it.text })
        // The translation keeps each line's timing by reading the original's.
        assertEquals(lines[1], first.lines[1].timingSource)
        // The translated second line ends at 20000 ms, the time of the empty line that follows it
        // in the original.
        assertEquals(20_000L, first.lines[1].endMs)
        // With the service gone, the disk cache still has it.
        val endpoint = System.getProperty("florobeat.endpoint.translate")
        // Port 1 on loopback cannot be reached, so a matching second result can only come from the
        // cache.
        System.setProperty("florobeat.endpoint.translate", "http://127.0.0.1:1")
        try {
            val second = LyricsTranslation.translate(context, "mvTideLine1", lines, "es")
            assertEquals(first, second)
        } finally {
            // The endpoint is restored in finally so that later tests still reach the server even
            // if the assertion fails.
            System.setProperty("florobeat.endpoint.translate", endpoint)
        }
    }

    /**
     * Runs one toggle from a Translating state and returns the state it leaves behind. In both
     * cases shown, translated lines must not be switched on.
     */
    private fun toggle(language: String): LyricsTranslationUiState {
        val state = mutableStateOf<LyricsTranslationUiState>(LyricsTranslationUiState.Translating)
        val showing = mutableStateOf(false)
        val song = Song("mvTideLine1", "Tide Line", "Marisol Vega")
        runBlocking {
            // "Language" is the display name passed in, and it appears in the same-language toast.
            TranslationToggleAction(context, song, lines, language, Haptics(View(context)), "Language", state, showing, mutableIntStateOf(0))
                .invoke(this)
        }
        assertFalse(showing.value)
        return state.value
    }

    @Test
    fun sameLanguageAndUnavailableGiveTheirStates() {
        assertEquals(LyricsTranslationUiState.SameLanguage, toggle("en"))
        assertEquals("The lyrics are already in Language", ShadowToast.getTextOfLatestToast())
        // The service has no table for Klingon and refuses.
        assertEquals(LyricsTranslationUiState.Idle, toggle("tlh"))
        assertEquals(context.getString(com.dorvavik.florobeat.R.string.lyrics_translation_unavailable), ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
    }
}
