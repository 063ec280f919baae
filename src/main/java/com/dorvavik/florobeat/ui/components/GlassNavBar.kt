/*
 * Builds the app's floating bottom navigation by configuring FloatingTabBar with transparent
 * colors, zero elevation and a pill-shaped glass modifier. Every BottomTab becomes a tab with an
 * icon and a label, except the last, which becomes an icon-only standalone tab. When a song is
 * present, two accessory lambdas, one inline and one full width, both render GlassNowPlaying; with
 * no song, both are null. GlassNowPlaying takes the caller's callbacks, adds haptic feedback to
 * play/pause and skip, and scales itself up while pressed.
 */
package com.dorvavik.florobeat.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.artworkAt
import com.dorvavik.florobeat.ui.components.floatingtabbar.FloatingTabBar
import com.dorvavik.florobeat.ui.components.floatingtabbar.FloatingTabBarDefaults
import com.dorvavik.florobeat.ui.components.floatingtabbar.FloatingTabBarScope
import com.dorvavik.florobeat.ui.components.floatingtabbar.FloatingTabBarScrollConnection
import com.dorvavik.florobeat.ui.haptics.Haptic
import com.dorvavik.florobeat.ui.haptics.rememberHaptics

/**
 * Floating "liquid glass" bottom navigation built on [FloatingTabBar], with the now-playing
 * accessory shown either inline or expanded.
 */
@Composable
fun GlassNavBar(
    tabs: List<BottomTab>,
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
    scrollConnection: FloatingTabBarScrollConnection,
    song: Song?,
    isPlaying: Boolean,
    isLoading: Boolean,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The argument is a percentage, so 50 percent corners on each side give a full pill. The shape
    // is remembered once and shared by every glass surface.
    val shape = remember { RoundedCornerShape(50) }
    val content = glassContentColor()
    // Unselected tabs use the content color at 65 percent alpha, and the selected tab uses it at
    // full strength.
    val tabTint = content.copy(alpha = 0.65f)
    val haptics = rememberHaptics()
    // Lets the remembered tab builder below always call the latest callback.
    val onTabSelectedState = rememberUpdatedState(onTabSelected)

    // A composable lambda rather than a plain Modifier, so each caller can build the glass effect
    // inside its own composition. Each accessory appends it after the modifier it receives.
    val glassModifier: @Composable () -> Modifier = { Modifier.liquidGlass(shape) }

    // Inline accessory variant. It uses the modifier passed in by FloatingTabBar and ignores the
    // AnimatedVisibilityScope. It is null when there is no song, so no accessory is offered.
    val leadingAccessory: (
        (@Composable SharedTransitionScope.(Modifier, AnimatedVisibilityScope) -> Unit)
    )? =
        if (song == null) null else { accessoryModifier, _ ->
            GlassNowPlaying(
                song = song,
                isInline = true,
                isPlaying = isPlaying,
                isLoading = isLoading,
                contentColor = content,
                onPlayPause = onPlayPause,
                onNext = onNext,
                onPrevious = onPrevious,
                onExpand = onExpand,
                modifier = accessoryModifier.then(glassModifier()),
            )
        }

    // Expanded variant with the same inputs. fillMaxWidth is applied before the glass modifier, so
    // the glass background spans the full width.
    val trailingAccessory: (
        (@Composable SharedTransitionScope.(Modifier, AnimatedVisibilityScope) -> Unit)
    )? =
        if (song == null) null else { accessoryModifier, _ ->
            GlassNowPlaying(
                song = song,
                isInline = false,
                isPlaying = isPlaying,
                isLoading = isLoading,
                contentColor = content,
                onPlayPause = onPlayPause,
                onNext = onNext,
                onPrevious = onPrevious,
                onExpand = onExpand,
                modifier = accessoryModifier
                    .fillMaxWidth()
                    .then(glassModifier()),
            )
        }

    // Order matters: navigationBarsPadding comes first, so the gutter and the 2 dp bottom gap are
    // added above the system bar. The first two color slots are transparent, so the visible
    // surface comes only from the glass modifier, and the indicator uses glassIndicatorColor at
    // half alpha. The content builder is remembered against every value it reads, including the
    // latest-callback holder. It is rebuilt only when one of those keys changes.
    FloatingTabBar(
        selectedIndex,
        scrollConnection,
        modifier
            .navigationBarsPadding()
            .padding(horizontal = PAGE_GUTTER)
            .padding(bottom = 2.dp)
            .fillMaxWidth(),
        glassModifier,
        leadingAccessory,
        trailingAccessory,
        colors = FloatingTabBarDefaults.colors(
            Color.Transparent,
            Color.Transparent,
            glassIndicatorColor().copy(alpha = 0.5f),
        ),
        elevations = FloatingTabBarDefaults.elevations(0.dp, 0.dp),
        sizes = FloatingTabBarDefaults.sizes(
            containerPadding = PaddingValues(PILL_INSET),
            tabPadding = PaddingValues(vertical = TAB_VERTICAL_PADDING),
        ),
        contentKey = remember(selectedIndex, tabs, content) { listOf(selectedIndex, tabs, content) },
        content = remember<FloatingTabBarScope.() -> Unit>(
            tabs,
            selectedIndex,
            content,
            tabTint,
            haptics,
            onTabSelectedState,
            tabs.lastIndex,
        ) {
            {
                // An empty tab list emits nothing here. In that case lastIndex is -1, so no index
                // can match the standalone branch.
                tabs.forEachIndexed { index, tab ->
                    val selected = index == selectedIndex
                    val tint = if (selected) content else tabTint
                    // Haptics play only when switching to a different tab. The callback still
                    // fires on reselection, so the caller can react to a tap on the current tab.
                    val onClick = {
                        if (!selected) haptics.play(Haptic.Select)
                        onTabSelectedState.value(index)
                    }
                    // Only the final tab is standalone. With four tabs, indices 0 to 2 get labels
                    // and index 3 shows just its icon.
                    if (index == tabs.lastIndex) {
                        standaloneTab(
                            index,
                            icon = {
                                Icon(tab.icon, tab.label, Modifier.size(25.dp), tint)
                            },
                            onClick = onClick,
                        )
                    } else {
                        // Label sits below the icon, separated by TAB_ICON_LABEL_GAP. It stays on
                        // one line and is ellipsized when too long.
                        tab(
                            index,
                            text = {
                                Text(
                                    tab.label,
                                    Modifier.padding(top = TAB_ICON_LABEL_GAP),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = tint,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                            icon = {
                                Icon(tab.icon, tab.label, Modifier.size(25.dp), tint)
                            },
                            onClick = onClick,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Mini-player row shown inside the tab bar. Tapping anywhere outside the buttons calls onExpand,
 * and swiping goes through miniPlayerTrackSwipe with the haptic-wrapped skip callbacks. isInline
 * selects a compact layout with title only, or a larger one with title, artist and a skip-next
 * button.
 */
@Composable
private fun GlassNowPlaying(
    song: Song,
    isInline: Boolean,
    isPlaying: Boolean,
    isLoading: Boolean,
    contentColor: Color,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Press state drives a slight scale-up of the whole accessory
    val accessorySource = remember { MutableInteractionSource() }
    // Pressed state comes from the clickable below, which shares this interaction source; its
    // indication is null, so this scale is the only press feedback.
    val accessoryPressed by accessorySource.collectIsPressedAsState()
    // Animates between 1.0 and 1.04 with a spring, growing the accessory by 4 percent while held.
    val accessoryPressScale by animateFloatAsState(
        targetValue = if (accessoryPressed) 1.04f else 1f,
        animationSpec = spring(stiffness = 400f),
        label = "accessoryPressScale",
    )

    // Inline sizes are 32 dp art, 32 dp buttons and 24 dp icons; the expanded layout uses 40, 40
    // and 32 dp.
    val artSize = if (isInline) 32.dp else 40.dp
    val actionSize = if (isInline) 32.dp else 40.dp
    val iconSize = if (isInline) 24.dp else 32.dp

    // Memoize hot-path click handlers to avoid recreating them on every recomposition
    val haptics = rememberHaptics()
    // Each wrapper plays the haptic first and then calls the caller's callback. A new lambda is
    // created only when the haptics instance or the callback changes.
    val memoizedOnNext = remember(haptics, onNext) { { haptics.play(Haptic.SkipNext); onNext() } }
    val memoizedOnPrevious = remember(haptics, onPrevious) { { haptics.play(Haptic.SkipPrevious); onPrevious() } }
    // isPlaying is a key because it picks the haptic: while playing, a tap plays Pause, otherwise
    // Resume.
    val onPlayPauseHaptic = remember(haptics, isPlaying, onPlayPause) {
        { haptics.play(if (isPlaying) Haptic.Pause else Haptic.Resume); onPlayPause() }
    }

    // The scale layer sits before the caller's modifier, so the glass background and the accessory
    // modifier scale together with the content.
    Box(
        modifier = Modifier
            .graphicsLayer {
                scaleX = accessoryPressScale
                scaleY = accessoryPressScale
            }
            .then(modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The whole row expands on tap and switches tracks on horizontal swipe.
        val track = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = accessorySource,
                indication = null,
                onClick = onExpand,
            )
        // Horizontal padding is applied after the swipe and click modifiers, so the padded edges
        // still respond to taps and swipes.
        Row(
            modifier = miniPlayerTrackSwipe(track, onNext = memoizedOnNext, onPrevious = memoizedOnPrevious)
                .padding(
                    horizontal = if (isInline) 8.dp else 12.dp,
                    vertical = if (isInline) 4.dp else 8.dp,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Artwork is requested at 160 whether it is displayed at 32 or 40 dp. The
            // surfaceVariant background shows behind the clipped corners while the image is
            // loading or missing.
            AsyncImage(
                model = song.artworkAt(160),
                contentDescription = null,
                modifier = Modifier
                    .size(artSize)
                    .clip(RoundedCornerShape(if (isInline) 6.dp else 8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            )
            // The gap between art and text is 8 dp inline and 10 dp expanded.
            Spacer(Modifier.width(if (isInline) 8.dp else 10.dp))

            if (isInline) {
                // Inline: title only on one line, no skip button.
                Text(
                    text = song.title,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                    color = contentColor,
                )
            } else {
                // Expanded: title and artist stacked.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Title in the expanded layout goes through ExplicitSongTitle, while the
                    // inline layout uses a plain one-line Text.
                    ExplicitSongTitle(
                        song = song,
                        style = MaterialTheme.typography.titleMedium,
                        textColor = contentColor,
                    )
                    // Artist is drawn at 70 percent alpha so it reads as secondary to the title.
                    Text(
                        text = song.artist,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                        color = contentColor.copy(alpha = 0.7f),
                    )
                }
            }

            // While loading, a spinner sits in a box the same size as the play button. This keeps
            // the row layout from shifting when loading ends.
            if (isLoading) {
                Box(modifier = Modifier.size(actionSize), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(if (isInline) 18.dp else 22.dp),
                        strokeWidth = 2.dp,
                        color = contentColor,
                    )
                }
            } else {
                // Both the icon and its spoken description flip with isPlaying, showing Pause
                // while playing and Play otherwise.
                IconButton(onClick = onPlayPauseHaptic, modifier = Modifier.size(actionSize)) {
                    Icon(
                        imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = stringResource(if (isPlaying) R.string.pause else R.string.play),
                        modifier = Modifier.size(iconSize),
                        tint = contentColor,
                    )
                }
            }

            // Skip-next appears only in the expanded layout. In both layouts, previous is
            // reachable only by swiping.
            if (!isInline) {
                Spacer(Modifier.width(8.dp))
                // Uses the same haptic-wrapped handler as the swipe, so a button tap and a swipe
                // give identical feedback.
                IconButton(onClick = memoizedOnNext, modifier = Modifier.size(actionSize)) {
                    Icon(
                        imageVector = Icons.Rounded.SkipNext,
                        contentDescription = stringResource(R.string.widget_next),
                        modifier = Modifier.size(iconSize),
                        tint = contentColor,
                    )
                }
            }
        }
    }
}
