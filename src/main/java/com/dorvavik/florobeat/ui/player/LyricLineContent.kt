/*
 * Composes one lyric line inside an AnimatedContent scope as a full-width PanelVoice, followed by
 * a second PanelVoice only when the line has a background vocal. Both voices get the same clock,
 * flags and alignment. Only the main voice gets glow, glow room and translation progress. The
 * background voice instead gets a smaller style, padding and reduced opacity.
 */
package com.dorvavik.florobeat.ui.player

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.dorvavik.florobeat.data.lyrics.LyricLine

import kotlin.math.abs

/**
 * The lyric-line layout: the main line and, if the line has a background vocal,
 * a smaller, slightly faded line of it below.
 */
internal class LyricLineContent(
    private val clock: MutableLongState,
    private val style: TextStyle,
    private val isActive: Boolean,
    private val sung: Boolean,
    private val isSynced: Boolean,
    private val alignEnd: Boolean,
    private val translationProgress: State<Float>,
    private val browsing: MutableState<Boolean>,
    private val glow: State<Float>,
    private val index: Int,
    private val focusLine: Int
) {
    /**
     * browsing.value and glow.value are read during composition, so a change to either state
     * recomposes this content with the new values.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, renderedLine: LyricLine) {
        Column(
            Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Translation progress example: with isSynced and focusLine 5, only indexes 4, 5 and 6
            // get it; unsynced, only indexes 0 to 3 do. Every other line gets null.
            PanelVoice(
                renderedLine = renderedLine,
                clock = clock,
                style = style,
                isActive = isActive,
                sung = sung,
                isSynced = isSynced,
                browsing = browsing.value,
                glow = glow.value,
                glowRoom = GLOW_ROOM,
                alignEnd = alignEnd,
                // Translation only near the focused line (synced) or on the first lines (unsynced)
                translationProgress = if (if (isSynced) abs(index - focusLine) <= 1 else index < 4) translationProgress else null,
                modifier = Modifier.fillMaxWidth()
            )
            // bgStyle is a copy of style in which only font size and line height change to the
            // backing constants, so colour, weight and the rest match the main line.
            renderedLine.background?.let { bg ->
                val bgStyle = style.copy(
                    fontSize = BACKING_FONT_SIZE,
                    lineHeight = BACKING_LINE_HEIGHT
                )
                // The background text goes through withoutBracketPunctuation. It gets no glow and
                // 0.dp glow room, but is padded by GLOW_ROOM at start, end and bottom and drawn at
                // 72% alpha.
                PanelVoice(
                    renderedLine = withoutBracketPunctuation(bg),
                    clock = clock,
                    style = bgStyle,
                    isActive = isActive,
                    sung = sung,
                    isSynced = isSynced,
                    browsing = browsing.value,
                    glow = 0f,
                    glowRoom = 0.dp,
                    alignEnd = alignEnd,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = GLOW_ROOM, end = GLOW_ROOM, bottom = GLOW_ROOM)
                        .graphicsLayer { alpha = 0.72f }
                )
            }
        }
    }
}
