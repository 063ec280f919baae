/*
 * Shows a song's lyrics in a list that follows playback, each voice drawn letter by letter.
 * LyricsPanel loads the lines (a device file's embedded lyrics first, else the lyrics repository
 * with the chosen sources) and drives the rest from one per-frame clock: the clock feeds a derived
 * set of active rows, whose lowest index is the focus line, and a focus change scrolls the list
 * and starts a timed run that the rows share through run and since. A drag sets browsing, which
 * halts the follow until the list has rested for BROWSE_HOLD_MS. Showing a ready translation
 * replays a wipe that PanelVoice draws per character.
 */
package com.dorvavik.florobeat.ui.player

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.lyrics.CharGrowth
import com.dorvavik.florobeat.data.lyrics.EmbeddedLyrics
import com.dorvavik.florobeat.data.lyrics.LyricAlignment
import com.dorvavik.florobeat.data.lyrics.LyricLine
import com.dorvavik.florobeat.data.lyrics.LyricRun
import com.dorvavik.florobeat.data.lyrics.LyricsRepository
import com.dorvavik.florobeat.data.lyrics.isSynced
import com.dorvavik.florobeat.data.lyrics.withInstrumentalGaps
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.ui.components.LocalHazeState
import com.dorvavik.florobeat.ui.components.LyricsSourcesDialog
import com.dorvavik.florobeat.ui.haptics.rememberHaptics
import dev.chrisbanes.haze.HazeState
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** The easing of every lyric row movement: a quick start and a long, soft landing. */
val LYRIC_EASING = CubicBezierEasing(0.2f, 0f, 0f, 1f)
/** Room around a line's text so its glow is not clipped. */
val GLOW_ROOM = 10.dp
/**
 * Type size and line height for backing vocals, the smaller type that withoutBracketPunctuation
 * relies on to set them apart.
 */
val BACKING_FONT_SIZE = 22.sp
val BACKING_LINE_HEIGHT = 28.sp
/** Row alpha and blur by distance from the focus line; the last entry holds for every row beyond. */
val LINE_FALLOFF_ALPHA = floatArrayOf(1f, 0.55f, 0.42f, 0.32f, 0.25f)
/**
 * Indexed like LINE_FALLOFF_ALPHA by distance from the focus line: a row two away is drawn at
 * alpha 0.42 with 2.5.dp blur, and a row six away falls back to the last pair, 0.25 and 4.5.dp.
 */
val LINE_FALLOFF_BLUR = listOf(0.dp, 1.5.dp, 2.5.dp, 3.5.dp, 4.5.dp)
/**
 * Measures of a gap row: its height, the spacing around it, and the size of its dots and the gap
 * between them.
 */
val GAP_ROW_HEIGHT = 34.dp
val GAP_ROW_SPACING = 12.dp
val GAP_DOT_SIZE = 10.dp
val GAP_DOT_GAP = 7.dp
/** In a duet each voice keeps clear of the other side by this much. */
val DUET_LANE = 44.dp

/** How long a scroll to a new focus line takes to settle. */
private const val RUN_MS = 620f
/** After the user stops scrolling the list, it follows the song again after this long. */
private const val BROWSE_HOLD_MS = 3000L

/** The translate toggle's state: idle, a request running, a translation ready, or nothing to do. */
sealed interface LyricsTranslationUiState {
    /**
     * The starting state for each song, since the holder in LyricsPanel is remembered per video
     * id.
     */
    data object Idle : LyricsTranslationUiState
    data object Translating : LyricsTranslationUiState
    /**
     * These lines replace the originals only when the list has the same size as the shown lines;
     * otherwise the originals stay on screen.
     */
    data class Ready(val lines: List<LyricLine>) : LyricsTranslationUiState
    /**
     * Like Idle, this is neither Ready nor Translating, so a later tap on the toggle starts a new
     * request.
     */
    data object SameLanguage : LyricsTranslationUiState
}

/** The size change of a line whose text changes; snaps under reduced animation. */
internal class LyricsSizeTransform(
    private val durationMs: Int,
    private val reduceAnimation: State<Boolean>,
) : (IntSize, IntSize) -> FiniteAnimationSpec<IntSize> {
    /**
     * The two sizes are ignored; reduceAnimation is read when the transition starts, so a settings
     * change applies to the next line change without rebuilding this object, and a zero duration
     * snaps rather than running an empty tween.
     */
    override fun invoke(initial: IntSize, target: IntSize): FiniteAnimationSpec<IntSize> =
        if (reduceAnimation.value || durationMs == 0) snap() else tween(durationMs, easing = LYRIC_EASING)
}

/**
 * Only round and square brackets are stripped; braces and other marks stay in the text.
 */
private val BRACKETS = charArrayOf('(', ')', '[', ']')

/** A backing vocal without its surrounding brackets: the smaller type already sets it apart. */
internal fun withoutBracketPunctuation(line: LyricLine): LyricLine = line.copy(
    text = line.text.filterNot { it in BRACKETS }.trim(),
    words = line.words.map { it.copy(text = it.text.filterNot { c -> c in BRACKETS }) }.filter { it.text.isNotEmpty() },
)

/**
 * The lyrics panel: the current song's lyrics following [positionMs] (the player's position, read
 * every frame), a tap on a line seeks there through [onSeekToLine]. Its header toggles the
 * translation into the app's language and opens the sources dialog.
 */
@Composable
fun LyricsPanel(
    song: Song,
    durationMs: Long,
    positionMs: () -> Long,
    onSeekToLine: (Long) -> Unit,
    modifier: Modifier = Modifier,
    hazeState: HazeState = LocalHazeState.current ?: remember { HazeState() },
) {
    val context = LocalContext.current
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()
    val synced by AppSettings.syncedLyrics.collectAsStateWithLifecycle()
    val sources by AppSettings.lyricsSources.collectAsStateWithLifecycle()
    val order by AppSettings.lyricsSourceOrder.collectAsStateWithLifecycle()
    val preferSyllable by AppSettings.prioritizeSyllableSync.collectAsStateWithLifecycle()
    // Kept as State objects rather than read through delegates, so they can be handed down and
    // read later by the rows and transforms without their value being fixed at this composition.
    val reduceAnimation = AppSettings.reduceAnimation.collectAsStateWithLifecycle()
    val reduceDynamicBlur = AppSettings.reduceDynamicBlur.collectAsStateWithLifecycle()
    val lyricsBlur = AppSettings.lyricsBlur.collectAsStateWithLifecycle()

    // Null while loading; empty when no source has lyrics.
    var loaded by remember(song.videoId) { mutableStateOf<List<LyricLine>?>(null) }
    // Reruns when the song or any lyrics setting changes. A local file whose embedded lyrics come
    // back null falls through to the repository, and a null repository result becomes an empty
    // list, which shows the no-lyrics text. loaded is reset to null only on a new song, so a
    // settings change keeps the old lines on screen until the new ones arrive.
    LaunchedEffect(song.videoId, sources, order, preferSyllable) {
        loaded = song.localUri?.let { EmbeddedLyrics.forUri(context, it) }
            ?: LyricsRepository.lyrics(
                song.videoId, song.title, song.artist, durationMs, song.albumName, sources, order, preferSyllable,
            )?.lines.orEmpty()
    }
    // Read once, so the synced check, the line list and the loading/empty choice below all use the
    // same value.
    val raw = loaded
    // Synced only when the setting is on and the loaded lines carry timing; while loading (null)
    // it is false.
    val isSynced = synced && raw?.isSynced == true
    // Instrumental gaps are added only to synced lines, since an unsynced list has no timing to
    // place them by.
    val lines = remember(raw, isSynced) { if (isSynced) raw.orEmpty().withInstrumentalGaps() else raw.orEmpty() }

    // The translation state and the shown flag start fresh for each song; the transition counter
    // and the job holder below are not keyed and persist across songs.
    val translationState = remember(song.videoId) { mutableStateOf<LyricsTranslationUiState>(LyricsTranslationUiState.Idle) }
    val showingTranslation = remember(song.videoId) { mutableStateOf(false) }
    val translationTransition = remember { mutableIntStateOf(0) }
    val translationJob = remember { mutableStateOf<Job?>(null) }
    // Its disposal runs with the job holder whenever the song changes or the panel leaves the
    // composition.
    DisposableEffect(song.videoId) { TranslationJobCancel(translationJob) }
    // Starts at 1 so no wipe is drawn until a translation is first shown.
    val translationProgress = remember { Animatable(1f) }
    // Skips the first launch, when the counter is still 0; each increment snaps the progress to 0
    // and animates it to 1 over 900 ms, or in no time under reduced animation.
    LaunchedEffect(translationTransition.intValue) {
        if (translationTransition.intValue == 0) return@LaunchedEffect
        translationProgress.snapTo(0f)
        translationProgress.animateTo(1f, tween(if (reduceAnimation.value) 0 else 900, easing = LYRIC_EASING))
    }
    val ready = translationState.value as? LyricsTranslationUiState.Ready
    // The translation keeps the lines' indices, so it can stand in for them row by row.
    val items = if (showingTranslation.value && ready != null && ready.lines.size == lines.size) ready.lines else lines

    // Seeded with the player's position so the first frame already points at the right line.
    val clock = remember { mutableLongStateOf(positionMs()) }
    // The frame loop below is launched once, so it reads the latest positionMs through this holder
    // instead of the lambda it started with.
    val currentPosition by rememberUpdatedState(positionMs)
    LaunchedEffect(Unit) {
        // Every frame the clock becomes whatever reconcileLyricPosition returns from the previous
        // clock and the player's reported position; the loop ends only when the panel leaves the
        // composition.
        while (true) withFrameMillis { clock.longValue = reconcileLyricPosition(clock.longValue, currentPosition()) }
    }
    // A derived state, so readers recompose only when the set of active rows changes, not on every
    // clock tick; unsynced lyrics always give an empty set.
    val activeRows = remember(lines, isSynced) {
        derivedStateOf { if (isSynced) activeLyricRows(lines, clock.longValue).toSet() else emptySet() }
    }
    val focusLine = activeRows.value.minOrNull() ?: -1

    val listState = rememberLazyListState()
    val browsing = remember { mutableStateOf(false) }
    // Each drag start maps to true and sets browsing; stops and cancels map to false, which the
    // lambda ignores, so only the timer below clears it.
    LaunchedEffect(listState) {
        listState.interactionSource.interactions.filterIsInstance<DragInteraction>()
            .map { it is DragInteraction.Start }
            .collect(LyricsPanelCollector { dragging -> if (dragging) browsing.value = true })
    }
    // Restarts whenever browsing or the scroll state changes, so a fling keeps browsing until it
    // stops, and a new scroll during the wait cancels the delay before it can clear browsing.
    LaunchedEffect(browsing.value, listState.isScrollInProgress) {
        if (browsing.value && !listState.isScrollInProgress) {
            delay(BROWSE_HOLD_MS)
            browsing.value = false
        }
    }
    // The current run and its elapsed milliseconds, shared with every row so they can place
    // themselves along the same settle.
    val run = remember { mutableStateOf(LyricRun()) }
    val since = remember { mutableFloatStateOf(0f) }
    // Keyed on browsing too, so when browsing ends the list jumps back to the line being sung.
    LaunchedEffect(focusLine, lines, browsing.value) {
        if (!isSynced || browsing.value || focusLine !in lines.indices) return@LaunchedEffect
        // Looked up before the scroll, since scrollToItem replaces the layout and the old offset
        // would be lost.
        val shown = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == focusLine }
        listState.scrollToItem(focusLine)
        // A visible row jumps into place and is drawn where it was, settling back in a staggered
        // run; an off-screen one just appears.
        if (shown == null || reduceAnimation.value || shown.offset == 0) return@LaunchedEffect
        // The run starts from the row's old offset in pixels: a focus row 180 px below its resting
        // place gives a run from 180 over 620 ms.
        run.value = LyricRun(shown.offset.toFloat(), RUN_MS)
        since.floatValue = 0f
        val start = withFrameMillis { it }
        // Counts on to 744 ms (1.2 × RUN_MS), past the run's own length; a new focus line cancels
        // this effect and the next run restarts the count at 0.
        while (since.floatValue < RUN_MS * 1.2f) withFrameMillis { since.floatValue = (it - start).toFloat() }
    }

    var showSources by remember { mutableStateOf(false) }
    val language = Locale.getDefault().language
    val languageName = Locale.getDefault().getDisplayLanguage(Locale.getDefault())

    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Read once so the header text and the click handler below decide on the same
                // state.
                val state = translationState.value
                Text(
                    if (state is LyricsTranslationUiState.Translating) stringResource(R.string.translating_lyrics_to, languageName) else "",
                    color = Color.White.copy(alpha = 0.7f),
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                )
                // The translate button appears only when there are lines to translate.
                if (lines.isNotEmpty()) {
                    IconButton(
                        onClick = {
                            when {
                                // Order matters: a shown translation is hidden first; a ready one
                                // is shown and the counter bump replays the wipe; otherwise a
                                // request starts, unless one is already running, in which case the
                                // tap does nothing.
                                showingTranslation.value -> showingTranslation.value = false
                                state is LyricsTranslationUiState.Ready -> {
                                    showingTranslation.value = true
                                    translationTransition.intValue++
                                }
                                state !is LyricsTranslationUiState.Translating -> {
                                    // Set before launching, so the header shows the translating
                                    // text and later taps fall through the when without starting
                                    // another request.
                                    translationState.value = LyricsTranslationUiState.Translating
                                    val action = TranslationToggleAction(
                                        context, song, lines, language, haptics, languageName,
                                        translationState, showingTranslation, translationTransition,
                                    )
                                    // The job is stored so the per-song disposal above receives
                                    // it.
                                    translationJob.value = scope.launch { action.invoke(this) }
                                }
                            }
                        },
                    ) {
                        Icon(
                            Icons.Rounded.Translate,
                            stringResource(if (showingTranslation.value) R.string.show_original_lyrics else R.string.translate_lyrics),
                            tint = Color.White.copy(alpha = if (showingTranslation.value) 1f else 0.7f),
                        )
                    }
                }
                IconButton(onClick = { showSources = true }) {
                    Icon(Icons.Rounded.Tune, stringResource(R.string.lyrics_sources), tint = Color.White.copy(alpha = 0.7f))
                }
            }
            // Gives maxHeight for the list's padding: on an 800.dp tall panel the focus line sits
            // 200.dp from the top and 480.dp of padding follows the last line.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                when {
                    // Null raw means still loading, so the spinner shows; an empty list after
                    // loading shows the no-lyrics text.
                    raw == null -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
                    lines.isEmpty() -> Text(
                        stringResource(R.string.no_lyrics_found),
                        color = Color.White.copy(alpha = 0.7f),
                        modifier = Modifier.align(Alignment.Center),
                    )
                    else -> LazyColumn(
                        state = listState,
                        // The focus line sits a quarter of the way down, with room to scroll the
                        // last line up to it.
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = maxHeight / 4, bottom = maxHeight * 0.6f),
                        modifier = Modifier.fillMaxSize().testTag("lyrics"),
                    ) {
                        // Called, not passed: a class implementing a composable function type gets no
                        // generic invoke bridge, so the lazy list couldn't call it as its item lambda.
                        items(items.size) { i ->
                            LyricsPanelItemContent(
                                items, isSynced, if (isSynced) focusLine else -1, lines,
                                lines.any { it.alignment == LyricAlignment.End }, focusLine, !reduceAnimation.value,
                                since, run, clock, haptics, scope, listState, onSeekToLine, reduceAnimation, activeRows,
                                reduceDynamicBlur, lyricsBlur, browsing, translationProgress.asState(),
                            ).invoke(this, i)
                        }
                    }
                }
            }
        }
        // Drawn inside the outer Box, so the dialog lies over the whole panel, header included.
        if (showSources) LyricsSourcesDialog(hazeState, onDismiss = { showSources = false })
    }
}

/** One lyric row's text, cross-fading when the line it shows changes (e.g. to its translation). */
@Composable
internal fun lyricTranslation(
    item: LyricLine,
    clock: MutableLongState,
    baseStyle: TextStyle,
    isActive: Boolean,
    isPast: Boolean,
    isSynced: Boolean,
    mirrored: Boolean,
    progress: Float,
    browsing: Boolean,
    glowProgress: Float,
    index: Int,
    focusLine: Int,
) {
    // Read as State so LyricsContentTransform sees the current setting when each transition
    // starts.
    val reduceAnimation = AppSettings.reduceAnimation.collectAsStateWithLifecycle()
    // The content lambda of AnimatedContent is kept for the outgoing line too, so progress, glow
    // and browsing go in as holders updated on every composition rather than as captured values.
    val progressState = rememberUpdatedState(progress)
    val glowState = rememberUpdatedState(glowProgress)
    val browsingState = remember { mutableStateOf(browsing) }.apply { value = browsing }
    // LyricLine is a data class, so the cross-fade runs only when the line's contents change, such
    // as a switch to its translation, not on every recomposition with equal data.
    AnimatedContent(targetState = item, transitionSpec = LyricsContentTransform(reduceAnimation), label = "lyricLine") { line ->
        LyricLineContent(
            clock, baseStyle, isActive, isPast, isSynced, mirrored, progressState, browsingState, glowState, index, focusLine,
        )(this, line)
    }
}

/**
 * One voice of a lyric line. An active word-synced line lights up as it is sung, its long-held
 * words blooming letter by letter; [translationProgress], while below 1, wipes a new translation
 * in from the line's start.
 */
@Composable
internal fun PanelVoice(
    renderedLine: LyricLine,
    clock: MutableLongState,
    style: TextStyle,
    isActive: Boolean,
    sung: Boolean,
    isSynced: Boolean,
    browsing: Boolean,
    glow: Float,
    glowRoom: Dp,
    alignEnd: Boolean,
    modifier: Modifier = Modifier,
    translationProgress: State<Float>? = null,
) {
    val text = renderedLine.text
    // A line counts as timed when it carries word timing or a timing source; only a timed active
    // line lights up gradually.
    val timed = renderedLine.isWordSynced || renderedLine.timingSource != null
    // One CharGrowth per voice, refilled by sampleInto for each character rather than made anew.
    val growth = remember { CharGrowth() }
    // Reading the clock here makes this voice recompose whenever the clock moves.
    val position = clock.longValue
    // Characters before `revealed` are sung; the partly sung one blends in.
    val revealed = when {
        // Fully lit when unsynced, while browsing or once sung; an active timed line reveals up to
        // revealedChars, an active untimed one at once, and any other line stays unlit.
        !isSynced || browsing || sung -> text.length.toFloat()
        !isActive -> 0f
        timed -> renderedLine.revealedChars(position)
        else -> text.length.toFloat()
    }
    // The wipe edge in characters: a 20-character line at progress 0.5 gives 10, so characters 0
    // to 9 show fully and the rest stay hidden.
    val shown = translationProgress?.value?.let { it * text.length } ?: text.length.toFloat()
    // Only an active timed line dims its unsung characters, to 0.4; every other line draws unsung
    // text at full strength.
    val dim = if (isActive && timed) 0.4f else 1f
    val annotated = buildAnnotatedString {
        text.forEachIndexed { i, c ->
            val lit = (revealed - i).coerceIn(0f, 1f)
            val wipe = (shown - i).coerceIn(0f, 1f)
            // The glow shadow falls only on lit characters: a glow of 0.5 gives alpha 0.3 and a 14
            // px blur.
            var shadow = if (glow > 0f && lit > 0f) Shadow(Color.White.copy(alpha = glow * 0.6f), blurRadius = glow * 28f) else null
            if (isActive && isSynced) {
                // The letter's word, found by its span; its offset inside that span is what
                // sampleInto receives.
                val w = renderedLine.wordSpans.indexOfFirst { i in it }
                renderedLine.growingAt(w)?.let { grow ->
                    grow.sampleInto(i - renderedLine.wordSpans[w].first, position, growth)
                    // A bloom replaces the glow shadow, its alpha capped at 1 and its blur 24 px
                    // per unit of bloom.
                    if (growth.bloom > 0f) shadow = Shadow(Color.White.copy(alpha = growth.bloom.coerceAtMost(1f)), blurRadius = 24f * growth.bloom)
                }
            }
            // Alpha blends from dim to full by lit, then scales by the wipe: dim 0.4 and lit 0.5
            // give 0.7, and a half wipe makes it 0.35.
            withStyle(SpanStyle(color = Color.White.copy(alpha = (dim + (1f - dim) * lit) * wipe), shadow = shadow)) { append(c) }
        }
    }
    // The glowRoom padding keeps the shadows inside the text's bounds; alignEnd overrides the
    // style's alignment for a voice on the other side.
    Text(
        annotated,
        style = style.copy(textAlign = if (alignEnd) TextAlign.End else style.textAlign),
        modifier = modifier.padding(glowRoom),
    )
}
