/*
 * Translates the current song's lyrics into the chosen language with one call and writes the
 * outcome to the shared UI state. A successful result stores the lines, turns the translation on,
 * bumps the transition counter and plays a haptic. The other two results only update the state and
 * show a short toast.
 */
package com.dorvavik.florobeat.ui.player

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.lyrics.LyricLine
import com.dorvavik.florobeat.data.lyrics.LyricsTranslation
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.ui.haptics.Haptic
import com.dorvavik.florobeat.ui.haptics.Haptics

import kotlinx.coroutines.CoroutineScope

internal class TranslationToggleAction(
    private val context: Context,
    private val song: Song,
    private val source: List<LyricLine>,
    private val translationLanguage: String?,
    private val haptics: Haptics,
    private val translationLanguageName: String,
    private val translationState: MutableState<LyricsTranslationUiState>,
    private val showingTranslation: MutableState<Boolean>,
    private val translationTransition: MutableIntState,
) {

    /**
     * translationLanguage must be set before this is called. If it is null, the !! throws before
     * any state is touched.
     */
    suspend fun invoke(scope: CoroutineScope) {
        // The application context and the song's videoId are passed, together with the
        // untranslated lines.
        val result = LyricsTranslation.translate(
            context.applicationContext,
            song.videoId,
            source,
            translationLanguage!!,
        )
        when (result) {
            is LyricsTranslation.Result.Translated -> {
                translationState.value = LyricsTranslationUiState.Ready(result.lines)
                showingTranslation.value = true
                // The counter goes up on every success, so code watching it sees each new
                // translation, even when showingTranslation was already true.
                translationTransition.intValue = translationTransition.intValue + 1
                haptics.play(Haptic.ToggleOn)
            }
            is LyricsTranslation.Result.SameLanguage -> {
                // showingTranslation is left as it was. The toast names the language the lyrics
                // are already in.
                translationState.value = LyricsTranslationUiState.SameLanguage
                Toast.makeText(
                    context,
                    context.getString(R.string.lyrics_already_in_language, translationLanguageName),
                    Toast.LENGTH_SHORT,
                ).show()
            }
            LyricsTranslation.Result.Unavailable -> {
                // Returning to Idle clears any earlier translation state, and showingTranslation
                // is again left as it was.
                translationState.value = LyricsTranslationUiState.Idle
                Toast.makeText(
                    context,
                    context.getString(R.string.lyrics_translation_unavailable),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
}
