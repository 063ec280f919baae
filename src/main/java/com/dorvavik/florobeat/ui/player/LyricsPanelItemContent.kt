/*
 * Renders one row of a lazy lyrics list for an index, as a callable object that can be handed to
 * the list as item content. When lyrics are not synced, a row is either a bracketed section label
 * drawn as a pill, a lyric line, or a fixed spacer in place of a gap. When lyrics are synced, a
 * row is either a collapsing row of three progress dots or a lyric line. Each row's blur, alpha,
 * scale and glow come from its distance to scrollLine and from the shared state objects. Tapping a
 * synced row sets the shared clock, clears browsing, scrolls to the row and then seeks.
 */
package com.dorvavik.florobeat.ui.player

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.lyrics.Genius
import com.dorvavik.florobeat.data.lyrics.LyricAlignment
import com.dorvavik.florobeat.data.lyrics.LyricLine
import com.dorvavik.florobeat.data.lyrics.LyricRun
import com.dorvavik.florobeat.ui.haptics.Haptics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.math.abs

/**
 * Per-row content of the lyrics list in [LyricsPanel]: a section header, a gap row of dots,
 * or a lyric line.
 */
internal class LyricsPanelItemContent(
    private val items: List<LyricLine>,
    private val isSynced: Boolean,
    private val scrollLine: Int,
    private val lines: List<LyricLine>,
    private val duet: Boolean,
    private val focusLine: Int,
    private val glowing: Boolean,
    private val since: MutableFloatState,
    private val scrollRun: MutableState<LyricRun>,
    private val clock: MutableLongState,
    private val haptics: Haptics,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val onSeekToLine: (Long) -> Unit,
    private val reduceAnimation: State<Boolean>,
    private val activeRows: State<Set<Int>>,
    private val reduceDynamicBlur: State<Boolean>,
    private val lyricsBlur: State<Boolean>,
    private val browsing: MutableState<Boolean>,
    private val translationProgress: State<Float>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Reads items[i] for the row but reads lines[i + 1] for a gap's end, so both lists are assumed
     * to share row indices.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope, i: Int) {
        val item = items[i]
        // The header check runs only for unsynced lyrics, so a synced line whose text looks like a
        // label still renders as a lyric.
        if (!isSynced && Genius.isSectionHeader(item.text)) {
            // Genius's section labels as small accent pills grouping the clean (timeless) lyrics.
            val label = item.text.removePrefix("[").removeSuffix("]").trim()
            // The first row gets 6dp of top padding instead of 24dp, so the list does not open
            // with a large gap above the first label.
            Column(
                Modifier.fillMaxWidth()
                    .padding(top = if (i == 0) 6.dp else 24.dp, bottom = 8.dp)
                    .padding(horizontal = GLOW_ROOM),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    Modifier.clip(RoundedCornerShape(6.dp))
                        .background(Color.White.copy(alpha = 0.14f))
                        .padding(horizontal = 11.dp, vertical = 4.dp),
                ) {
                    Text(
                        label.uppercase(),
                        color = Color.White.copy(alpha = 0.9f),
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.3.sp,
                        ),
                    )
                }
            }
        } else if (isSynced || !item.isGap) {
            // d is signed, with negative values above the scroll line. When scrollLine is
            // negative, every row gets d = 0 and is styled as if it were at the focus.
            val d = if (scrollLine < 0) 0 else i - scrollLine
            val distance = abs(d)
            val isActive = isSynced && i in activeRows.value
            // Clamping lets any distance past the end of the falloff tables reuse their last
            // entry. Both LINE_FALLOFF_ALPHA and LINE_FALLOFF_BLUR are indexed with this value.
            val idx = distance.coerceAtMost(LINE_FALLOFF_ALPHA.lastIndex)
            // Blur is zero if lyrics are unsynced, if either blur setting disables it, while
            // browsing, or on an active row. Otherwise it follows the row's distance.
            val blur by animateDpAsState(
                if (!isSynced || reduceDynamicBlur.value || !lyricsBlur.value ||
                    browsing.value || isActive
                ) {
                    0.dp
                } else {
                    LINE_FALLOFF_BLUR[idx]
                },
                animationSpec = tween(400, easing = LYRIC_EASING),
                label = "lyricBlur",
            )
            // The branches are checked in order. Unsynced text stays at 0.95, an active row stays
            // fully opaque even while browsing, and browsing flattens every other row to 0.8.
            val alpha by animateFloatAsState(
                when {
                    !isSynced -> 0.95f
                    isActive -> 1f
                    browsing.value -> 0.8f
                    else -> LINE_FALLOFF_ALPHA[idx]
                },
                animationSpec = tween(400, easing = LYRIC_EASING),
                label = "lyricAlpha",
            )
            if (item.isGap) {
                // A gap ends where the next row starts. The last row has no next row, so it falls
                // back to its own endMs.
                val gapEnd = lines.getOrNull(i + 1)?.timeMs ?: item.endMs
                // The dot row shrinks to zero height unless the gap is active. It grows in over
                // 400ms and shrinks over 350ms.
                val swell by animateFloatAsState(
                    if (isActive) 1f else 0f,
                    animationSpec = tween(if (isActive) 400 else 350, easing = LYRIC_EASING),
                    label = "gapSwell",
                )
                val gapLabel = stringResource(R.string.instrumental)
                // clipToBounds hides the dots while swell has shrunk the height below the dots'
                // own size.
                Box(
                    Modifier.height((GAP_ROW_HEIGHT + GAP_ROW_SPACING) * swell)
                        .clipToBounds(),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Box(
                        Modifier
                            .blur(
                                radius = blur,
                                edgeTreatment = BlurredEdgeTreatment.Unbounded,
                            )
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(enabled = isSynced) {
                                // The clock is set before the coroutine starts, so the dots and
                                // line progress jump to the tapped time at once.
                                clock.longValue = item.timeMs
                                haptics.tap()
                                // Inside the coroutine, browsing is cleared first.
                                // animateScrollToItem suspends until the scroll ends, so the seek
                                // fires only after the row is in place.
                                coroutineScope.launch {
                                    browsing.value = false
                                    listState.animateScrollToItem(i)
                                    onSeekToLine(item.timeMs)
                                }
                            }
                            .padding(GLOW_ROOM)
                            .size(GAP_DOT_SIZE * 3 + GAP_DOT_GAP * 2, GAP_DOT_SIZE)
                            .graphicsLayer {
                                // Remaps the row's alpha so that 0.5 or below hides the dots and 1
                                // shows them fully. For example, alpha 0.8 gives 0.6 × swell.
                                this.alpha = swell * (2f * alpha - 1f).coerceAtLeast(0f)
                            }
                            .drawBehind {
                                // Each dot fills in as the clock moves through the gap.
                                val span = (gapEnd - item.timeMs).coerceAtLeast(1L)
                                // The clock is read during drawing, so clock changes redraw the
                                // dots without recomposing the row.
                                val progress = ((clock.longValue - item.timeMs).toFloat() / span).coerceIn(0f, 1f)
                                val radius = GAP_DOT_SIZE.toPx() / 2f
                                val step = (GAP_DOT_SIZE + GAP_DOT_GAP).toPx()
                                for (k in 0 until 3) {
                                    // Each dot owns a third of the gap. At progress 0.5 the value
                                    // is 1.5, so dot 0 is full, dot 1 is half filled and dot 2 is
                                    // empty.
                                    val fill = (progress * 3f - k).coerceIn(0f, 1f)
                                    // A dot's alpha runs from 0.35 when empty to 1.0 when full.
                                    drawCircle(
                                        color = Color.White.copy(alpha = 0.35f + 0.65f * fill),
                                        radius = radius,
                                        center = Offset(radius + step * k, size.height / 2f),
                                    )
                                }
                            }.semantics { contentDescription = gapLabel },
                    )
                }
            } else {
                // A row mirrors only in duet mode when its alignment is End. Mirroring
                // right-aligns the text, moves the duet lane padding to the start side, and pins
                // the scale origin to the right edge.
                val mirrored = duet && item.alignment == LyricAlignment.End
                val baseStyle =
                    if (isSynced) {
                        MaterialTheme.typography.headlineLarge.copy(
                            fontSize = 34.sp,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = if (mirrored) TextAlign.End else TextAlign.Start,
                            lineHeight = 41.sp,
                        )
                    } else {
                        MaterialTheme.typography.headlineMedium.copy(
                            fontSize = 30.sp,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = if (mirrored) TextAlign.End else TextAlign.Start,
                            lineHeight = 38.sp,
                        )
                    }
                // With no scroll line, d is 0, so no row counts as past.
                val past = d < 0
                // Rows further from the focus line (up to three) trail by a share of the run's duration.
                val run = scrollRun.value
                // The sign of run.delta decides which side trails. When delta is 0 or more, rows
                // after focusLine are delayed. For example, two rows below the focus during a
                // 500ms run wait 2 × 0.06 × 500 = 60ms. Rows on the leading side get no delay.
                val wordDelayMs = (if (run.delta >= 0f) i - focusLine else focusLine - i).coerceIn(0, 3) *
                    0.06f * run.durationMs
                val interaction = remember { MutableInteractionSource() }
                val pressed by interaction.collectIsPressedAsState()
                // A press shrinks the row to 0.96 over 120ms. On release it returns over 400ms to
                // 1 if the row is active, or to 0.98 if not.
                val pressScale by animateFloatAsState(
                    if (pressed) 0.96f else if (isActive) 1f else 0.98f,
                    animationSpec = tween(if (pressed) 120 else 400, easing = LYRIC_EASING),
                    label = "lyricScale",
                )
                // Glow rises only on the active row and only while glowing is set.
                val glow by animateFloatAsState(
                    if (isActive && glowing) 0.62f else 0f,
                    animationSpec = tween(420),
                    label = "lyricGlow",
                )
                // Changing the LyricLine at this row cross-fades the old content out and the new
                // content in, rather than swapping it at once.
                AnimatedContent(
                    targetState = item,
                    modifier = Modifier.fillMaxWidth()
                        .padding(
                            start = if (duet && mirrored) DUET_LANE else 0.dp,
                            end = if (duet && !mirrored) DUET_LANE else 0.dp,
                        )
                        .graphicsLayer {
                            scaleX = pressScale
                            scaleY = pressScale
                            transformOrigin = TransformOrigin(if (mirrored) 1f else 0f, 0.5f)
                            this.alpha = alpha
                            // The run and since are read inside the layer block, so the slide
                            // updates without recomposition. wordDelayMs was fixed from the run
                            // current at composition.
                            val current = scrollRun.value
                            // The row starts offset by delta and settles to 0 as since passes the
                            // delay. For example, delta 40, duration 500, delay 60 and since 310
                            // give progress 0.5, so translationY is 20.
                            val progress = if (current.durationMs > 0) {
                                ((since.floatValue - wordDelayMs) / current.durationMs).coerceIn(0f, 1f)
                            } else {
                                // A run with no duration counts as finished, so the row shows no
                                // offset.
                                1f
                            }
                            translationY = current.delta * (1f - progress)
                        }
                        .blur(
                            radius = blur,
                            edgeTreatment = BlurredEdgeTreatment.Unbounded,
                        )
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(
                            interactionSource = interaction,
                            indication = LocalIndication.current,
                            enabled = isSynced,
                        ) {
                            // Same tap sequence as the gap row: the clock is set immediately, the
                            // coroutine scrolls first, and the seek follows.
                            clock.longValue = item.timeMs
                            haptics.tap()
                            coroutineScope.launch {
                                browsing.value = false
                                listState.animateScrollToItem(i)
                                onSeekToLine(item.timeMs)
                            }
                        },
                    // Under reduced motion the line change is a short cross-fade.
                    transitionSpec = {
                        if (reduceAnimation.value) {
                            fadeIn(tween(200)) togetherWith fadeOut(tween(200))
                        } else {
                            // Without reduced motion, the incoming content fades in over 440ms
                            // while the outgoing content fades out quickly in 160ms.
                            fadeIn(tween(440)) togetherWith fadeOut(tween(160))
                        }
                    },
                    label = "lyricsTranslationLine",
                ) { tr ->
                    lyricTranslation(
                        item = tr,
                        clock = clock,
                        baseStyle = baseStyle,
                        isActive = isActive,
                        isPast = past,
                        isSynced = isSynced,
                        mirrored = mirrored,
                        progress = translationProgress.value,
                        browsing = browsing.value,
                        glowProgress = glow,
                        index = i,
                        focusLine = focusLine,
                    )
                }
            }
        } else {
            // Only unsynced gap rows reach this branch. They become fixed 14dp spacers instead of
            // dots.
            Spacer(Modifier.height(14.dp))
        }
    }
}
