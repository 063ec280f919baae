package com.dorvavik.florobeat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.ui.theme.isAppDarkTheme
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.materials.ExperimentalHazeMaterialsApi
import dev.chrisbanes.haze.materials.HazeMaterials

/** Horizontal inset of every page's content, shared by the nav bar and the sections. */
val PAGE_GUTTER = 16.dp
/** Inset between a glass pill's edge and its tabs. */
val PILL_INSET = 4.dp
val TAB_VERTICAL_PADDING = 6.dp
val TAB_ICON_LABEL_GAP = 2.dp

/** One bottom-bar destination. */
data class BottomTab(val label: String, val icon: ImageVector)

/** The page's haze source, provided by the activity so that glass surfaces can blur what lies below. */
val LocalHazeState = staticCompositionLocalOf<HazeState?> { null }

@Composable
fun glassContentColor(): Color = MaterialTheme.colorScheme.onSurface

@Composable
fun glassIndicatorColor(): Color = if (isAppDarkTheme()) Color(0xFF3A3A44) else Color(0xFFD0D0D6)

/**
 * A glass surface in [shape]: with the liquid-glass setting on (and dynamic blur not reduced) it blurs
 * the page below it; otherwise it is a nearly opaque surface, so text on it stays readable.
 */
@OptIn(ExperimentalHazeMaterialsApi::class)
@Composable
fun Modifier.liquidGlass(shape: Shape): Modifier {
    val glass by AppSettings.liquidGlass.collectAsStateWithLifecycle()
    val reduceBlur by AppSettings.reduceDynamicBlur.collectAsStateWithLifecycle()
    val haze = LocalHazeState.current
    val surface = MaterialTheme.colorScheme.surface
    val clipped = clip(shape).border(0.5.dp, MaterialTheme.colorScheme.outline, shape)
    return if (glass && !reduceBlur && haze != null) {
        clipped.optimizedHazeEffect(haze, HazeMaterials.ultraThin(surface))
    } else {
        clipped.background(surface.copy(alpha = 0.94f))
    }
}

/** The song's title on one line, followed by an "E" badge when the song is marked explicit. */
@Composable
fun ExplicitSongTitle(song: Song, style: TextStyle, textColor: Color, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            song.title,
            Modifier.weight(1f, fill = false),
            color = textColor,
            style = style,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (song.isExplicit) {
            Spacer(Modifier.width(6.dp))
            Text(
                "E",
                Modifier
                    .clip(RoundedCornerShape(3.dp))
                    .background(textColor.copy(alpha = 0.2f))
                    .padding(horizontal = 4.dp),
                color = textColor,
                fontSize = 10.sp,
            )
        }
    }
}

/** A horizontal swipe on the mini player: to the left plays the next track, to the right the previous. */
@Composable
fun miniPlayerTrackSwipe(track: Modifier, onNext: () -> Unit, onPrevious: () -> Unit): Modifier {
    val next by rememberUpdatedState(onNext)
    val previous by rememberUpdatedState(onPrevious)
    return track.pointerInput(Unit) {
        var travelled = 0f
        val threshold = 48.dp.toPx()
        detectHorizontalDragGestures(
            onDragStart = { travelled = 0f },
            onDragEnd = {
                if (travelled <= -threshold) next() else if (travelled >= threshold) previous()
            },
        ) { change, amount ->
            change.consume()
            travelled += amount
        }
    }
}
