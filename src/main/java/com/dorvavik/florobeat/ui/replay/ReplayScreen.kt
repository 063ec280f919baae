/*
 * Shows the listening summary as a story of pages that move on by themselves, step on a tap and
 * pause while pressed. ReplayScreen collects the stats and settings flows, builds a ReplaySummary
 * for the chosen period, and hands it to ReplayPage for each entry of ReplayStoryPage.ordered
 * inside a pager that only code can scroll. One Animatable progress is shared by three parts: the
 * LaunchedEffect that fills it over the page's time, step, which snaps it back and scrolls the
 * pager, and the bar segments drawn on top. Each page change made by a step restarts the effect.
 * That is how the story keeps advancing until the last page.
 */
package com.dorvavik.florobeat.ui.replay

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.data.stats.ArtistFacts
import com.dorvavik.florobeat.data.stats.ListeningStats
import com.dorvavik.florobeat.data.stats.ReplayEntry
import com.dorvavik.florobeat.data.stats.ReplayPeriod
import com.dorvavik.florobeat.data.stats.ReplaySummary
import com.dorvavik.florobeat.ui.components.PAGE_GUTTER
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** How long one story page stays before the story moves on by itself. */
private const val PAGE_MS = 6_000

/**
 * Moves the story one page forward or back and restarts the page's progress. Forward on the
 * last page leaves the story finished there; back on the first restarts it.
 */
internal fun step(
    pagerState: PagerState,
    pages: List<ReplayStoryPage>,
    scope: CoroutineScope,
    progress: Animatable<Float, AnimationVector1D>,
    forward: Boolean,
) {
    // The current page is read before the coroutine starts, so the target is worked out from the
    // page shown when the step was asked for.
    val current = pagerState.currentPage
    // The target is clamped to the pages' range. With lastIndex 7, forward from page 7 gives 8,
    // clamped to 7, which is equal to current. Back from page 0 gives 0, so the page is only
    // restarted. The list must not be empty, because coerceIn throws when lastIndex is -1.
    val target = (current + if (forward) 1 else -1).coerceIn(0, pages.lastIndex)
    scope.launch {
        // Forward with nowhere to go fills the bar and scrolls nowhere. No page change follows, so
        // the running effect in ReplayScreen is not restarted.
        if (forward && target == current) {
            progress.snapTo(1f)
            return@launch
        }
        // Snapping before scrolling does two things. It interrupts any progress animation that is
        // running on this Animatable, which the effect catches and runs again from the new value.
        // It also makes the new page's bar start empty.
        progress.snapTo(0f)
        pagerState.animateScrollToPage(target)
    }
}

/** The Replay story: the listening summary as pages that step on tap and pause while held. */
@Composable
fun ReplayScreen(onClose: () -> Unit) {
    // The period starts at this month and is kept only in this composition. The chips below are
    // the only thing that changes it.
    var period by remember { mutableStateOf(ReplayPeriod.THIS_MONTH) }
    // These four flows are read nowhere below except as keys of the summary's remember. They are
    // collected so that a change in any of them rebuilds the summary, which reads the stats
    // itself.
    val months by ListeningStats.months.collectAsState()
    val facts by ArtistFacts.genres.collectAsState()
    val pendingGenres by ArtistFacts.pending.collectAsState()
    val genresOn by AppSettings.replayGenres.collectAsState()
    // Cheap enough to build on the spot; rebuilt when a listen, a genre or the setting changes.
    val summary = remember(period, months, facts, pendingGenres, genresOn) { ListeningStats.summary(period) }

    val pages = ReplayStoryPage.ordered
    // The page count comes from the fixed ordered list, so the pager and the bar segments always
    // agree.
    val pagerState = rememberPagerState { pages.size }
    val scope = rememberCoroutineScope()
    // The current page's progress runs from 0 to 1. A new page starts at 0 because step snaps it
    // there before scrolling.
    val progress = remember { Animatable(0f) }
    // The callback is remembered so that pointerInput, which is keyed on it, does not restart its
    // gesture detection on every recomposition.
    val onStep = remember(pagerState, scope, progress) { ReplayStepCallback(pagerState, pages, scope, progress) }
    // This is true while a press is held. The press handler below sets it, and the effect uses it
    // as a key.
    var held by remember { mutableStateOf(false) }

    // Runs the current page's progress; holding cancels it, releasing resumes from where it was.
    LaunchedEffect(held, pagerState.currentPage) {
        // While held, no animation runs and progress keeps its value, so a release restarts the
        // effect from that value.
        if (held) return@LaunchedEffect
        while (true) {
            try {
                // The time left is proportional to the share left. At progress 0.25 the page has
                // (1 − 0.25) × 6000 = 4500 ms, so the fill speed is the same before and after a
                // pause. After a snap back to 0, the next pass gets the full 6000 ms.
                val left = ((1f - progress.value) * PAGE_MS).toInt()
                progress.animateTo(1f, tween(left, easing = LinearEasing))
            } catch (e: CancellationException) {
                // A step snapped the progress back: run this page again, unless we are cancelled.
                ensureActive()
                continue
            }
            // The page change that the step makes starts this effect again.
            if (pagerState.currentPage < pages.lastIndex) onStep(true)
            // On the last page no step is made. The effect ends with the bar full, and the story
            // stays there until a tap or press.
            return@LaunchedEffect
        }
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize()) {
            HorizontalPager(
                state = pagerState,
                userScrollEnabled = false,
                modifier = Modifier.fillMaxSize().pointerInput(onStep) {
                    // Taps and presses are the only way to move, because user scrolling of the
                    // pager is off. The press handler gets a setter for held. For taps, on a 900
                    // px wide pager a tap at x 250 is not past 300, so it steps back; a tap at x
                    // 301 steps forward.
                    detectTapGestures(
                        onPress = { stagePressGesture(this, { held = it }, it) },
                        // The left third steps back, the rest forward.
                        onTap = { onStep(it.x > size.width / 3f) },
                    )
                },
            ) { index ->
                ReplayPage(pages[index], summary)
            }
            // This overlay is declared after the pager, so it draws on top of the pages, below the
            // status bar.
            Column(Modifier.statusBarsPadding().padding(horizontal = PAGE_GUTTER, vertical = 8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // There is one segment per page. Earlier pages show full, the current page
                    // shows the live progress and later pages show empty.
                    pages.indices.forEach { i ->
                        val value = when {
                            i < pagerState.currentPage -> 1f
                            i == pagerState.currentPage -> progress.value
                            else -> 0f
                        }
                        // The empty lambda draws nothing for the stop indicator, so each segment
                        // is only a track and a fill.
                        LinearProgressIndicator(progress = { value }, modifier = Modifier.weight(1f).height(3.dp), drawStopIndicator = {})
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Picking a chip changes period, which rebuilds the summary. It does not reset
                    // the page or the progress, so the story carries on where it was.
                    ReplayPeriod.entries.forEach { p ->
                        FilterChip(selected = p == period, onClick = { period = p }, label = { Text(stringResource(p.label)) })
                    }
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = onClose) {
                        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close_replay))
                    }
                }
            }
        }
    }
}

/**
 * Lays out one story page from the summary. Any page except the intro falls back to an empty
 * message when the period has no listening time.
 */
@Composable
private fun ReplayPage(page: ReplayStoryPage, summary: ReplaySummary) {
    // Plural counts are read through the Android resources' getQuantityString, with the count
    // passed both to pick the form and as the format argument.
    val res = LocalContext.current.resources
    Column(
        Modifier.fillMaxSize().padding(horizontal = PAGE_GUTTER * 2, vertical = 120.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A total of zero milliseconds means nothing was counted in the period. Every page but the
        // intro then shows the fallback and returns early.
        if (summary.totalMs == 0L && page != ReplayStoryPage.INTRO) {
            // This month gets its own wording; any other period gets the general one.
            val empty = if (summary.period == ReplayPeriod.THIS_MONTH) R.string.not_enough_this_month else R.string.not_enough_listening
            Headline(stringResource(empty))
            Line(stringResource(R.string.replay_empty_description))
            return@Column
        }
        when (page) {
            ReplayStoryPage.INTRO -> {
                Headline(stringResource(R.string.your_replay))
                Line(stringResource(R.string.replay_intro_start))
                Line(stringResource(R.string.replay_intro_end))
                Line(stringResource(R.string.replay_private_counting))
            }
            ReplayStoryPage.MINUTES -> {
                Line(stringResource(R.string.replay_minutes_start))
                // The minutes are whole minutes, rounded down by minutes().
                Headline(stringResource(R.string.replay_minutes_value, minutes(summary.totalMs)))
                Line(
                    stringResource(
                        R.string.replay_minutes_end,
                        res.getQuantityString(R.plurals.replay_play_count, summary.plays, summary.plays),
                        res.getQuantityString(R.plurals.replay_song_count, summary.songs.size, summary.songs.size),
                    )
                )
            }
            ReplayStoryPage.ARTISTS -> Ranked(stringResource(R.string.replay_artist_start), summary.artists) {
                stringResource(R.string.replay_artist_end, minutes(it.ms))
            }
            ReplayStoryPage.SONGS -> {
                Line(stringResource(R.string.replay_songs_start))
                // At most five songs are shown, ranked 1 to 5 in the summary's order, each with
                // its play count as a plural.
                summary.songs.take(5).forEachIndexed { i, entry ->
                    RankRow(i + 1, entry.song.title, entry.song.artist, res.getQuantityString(R.plurals.replay_play_count, entry.plays, entry.plays))
                }
            }
            // The album's subtitle is used as its artist line, which is shown only when the
            // subtitle is not null.
            ReplayStoryPage.ALBUMS -> Ranked(stringResource(R.string.replay_album_start), summary.albums) {
                it.subtitle?.let { artist -> stringResource(R.string.replay_album_end, artist) }
            }
            // The branches are checked in order. Genres that are present are always shown, even
            // when the setting is off. The other cases are then: setting off, lookups still
            // pending, and finally the empty ranked list. Ranked turns that empty list into the
            // not-enough-listening line.
            ReplayStoryPage.GENRES -> when {
                summary.genres.isNotEmpty() -> Ranked(stringResource(R.string.replay_genre_start), summary.genres) {
                    it.subtitle?.let { artist -> stringResource(R.string.replay_genre_end, artist) }
                }
                // The setting is collected here on its own rather than passed in. collectAsState
                // inside this branch subscribes only while the genres page composes this branch.
                !AppSettings.replayGenres.collectAsState().value -> {
                    Line(stringResource(R.string.replay_genre_start))
                    Line(stringResource(R.string.replay_genres_disabled_subtitle))
                }
                summary.genresPending -> {
                    Line(stringResource(R.string.replay_genre_start))
                    Line(stringResource(R.string.genres_pending))
                }
                else -> Ranked(stringResource(R.string.replay_genre_start), emptyList()) { null }
            }
            ReplayStoryPage.HABITS -> {
                Line(stringResource(R.string.replay_habits_start))
                // A null peak hour leaves only the opening line. LocalTime.of accepts hours 0 to
                // 23 only. For example, 21 is formatted in the locale's short time style, such as
                // "9:00 PM" for US English.
                summary.peakHour?.let {
                    Headline(LocalTime.of(it, 0).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)))
                }
            }
            ReplayStoryPage.SUMMARY -> {
                Headline(stringResource(R.string.replay_summary_start))
                // The top artist and top song rows appear only when their lists are not empty. The
                // minutes row always appears.
                summary.artists.firstOrNull()?.let { RankRow(null, it.title, stringResource(R.string.top_artist), null) }
                summary.songs.firstOrNull()?.let { RankRow(null, it.song.title, stringResource(R.string.top_song), null) }
                RankRow(null, minutes(summary.totalMs), stringResource(R.string.minutes_listened), null)
            }
        }
    }
}

/** A heading line, the first entry large, and the next four as a list. */
@Composable
private fun Ranked(heading: String, entries: List<ReplayEntry>, detail: @Composable (ReplayEntry) -> String?) {
    Line(heading)
    // An empty list shows the heading and then the not-enough-listening line, with no headline or
    // rows.
    val top = entries.firstOrNull()
    if (top == null) {
        Line(stringResource(R.string.not_enough_listening))
        return
    }
    Headline(top.title)
    detail(top)?.let { Line(it) }
    // Rows are ranked 2 to 5 after the headline entry. For example, three entries give rows ranked
    // 2 and 3, each showing its minutes.
    entries.drop(1).take(4).forEachIndexed { i, entry ->
        RankRow(i + 2, entry.title, entry.subtitle, stringResource(R.string.minutes_short, minutes(entry.ms)))
    }
}

/**
 * Shows one ranked entry on a rounded tile. A null rank, subtitle or trailing text is simply left
 * out, and the title and subtitle are cut to one line with an ellipsis.
 */
@Composable
private fun RankRow(rank: Int?, title: String, subtitle: String?, trailing: String?) {
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        rank?.let { Text("$it", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        trailing?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Shows large bold text cut to three lines with an ellipsis.
 */
@Composable
private fun Headline(text: String) =
    Text(text, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold, maxLines = 3, overflow = TextOverflow.Ellipsis)

@Composable
private fun Line(text: String) = Text(text, style = MaterialTheme.typography.titleMedium)

/**
 * Converts milliseconds to whole minutes, rounded down and grouped by the default locale. For
 * example, 3,725,000 ms gives 62, and 90,000,000 ms gives 1500, shown as "1,500" in an English
 * locale.
 */
private fun minutes(ms: Long): String = "%,d".format(ms / 60_000)
