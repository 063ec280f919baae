/*
 * Builds a floating bottom tab bar that shrinks while the page scrolls. The caller declares tabs
 * through a FloatingTabBarScope builder, and the scrolling page feeds its scroll to
 * FloatingTabBarScrollConnection, whose isCollapsed state drives a crossfade between the expanded
 * and the collapsed layout. Expanded, every tab sits in one pill; collapsed, only the selected tab
 * does, beside an optional inline accessory. The standalone tab keeps its own square pill in both
 * states. The connection has to be installed on the page's scrolling content for the bar ever to
 * collapse.
 */
package com.dorvavik.florobeat.ui.components.floatingtabbar

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Backgrounds of the tab pill and the accessory pill, and the fill behind the selected tab.
 */
@Immutable
data class FloatingTabBarColors(val tabBar: Color, val accessory: Color, val indicator: Color)

@Immutable
data class FloatingTabBarElevations(val tabBar: Dp, val accessory: Dp)

/**
 * containerPadding insets tabs within their pill, tabPadding insets content within each tab, and
 * barHeight fixes the row's height so the tab pill and the square standalone pill match.
 */
@Immutable
data class FloatingTabBarSizes(val containerPadding: PaddingValues, val tabPadding: PaddingValues, val barHeight: Dp)

/**
 * Only sizes has defaults; FloatingTabBar takes colours and elevations without defaults, so
 * callers build those here with every value.
 */
object FloatingTabBarDefaults {
    fun colors(tabBar: Color, accessory: Color, indicator: Color) = FloatingTabBarColors(tabBar, accessory, indicator)

    fun elevations(tabBar: Dp, accessory: Dp) = FloatingTabBarElevations(tabBar, accessory)

    fun sizes(
        containerPadding: PaddingValues = PaddingValues(4.dp),
        tabPadding: PaddingValues = PaddingValues(vertical = 6.dp),
        barHeight: Dp = 62.dp,
    ) = FloatingTabBarSizes(containerPadding, tabPadding, barHeight)
}

/**
 * Collapses the bar while the page scrolls its content up and expands it again when the page scrolls
 * back down; the page installs it with `Modifier.nestedScroll`.
 */
class FloatingTabBarScrollConnection : NestedScrollConnection {
    /**
     * Held in Compose state, so FloatingTabBar recomposes and starts its crossfade when this
     * flips.
     */
    var isCollapsed by mutableStateOf(false)

    /**
     * Runs after the child scrolled: consumed.y of -10 collapses the bar, 2 with nothing left over
     * leaves it as it is, and 0 consumed with 5 still available (the list at its top, still
     * pulled) expands it; flings count as well, since source is not checked.
     */
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // A few pixels of jitter don't flip the bar; the sign of a real scroll does.
        if (consumed.y < -COLLAPSE_THRESHOLD) isCollapsed = true
        else if (consumed.y > COLLAPSE_THRESHOLD || available.y > 0f) isCollapsed = false
        // Consumes nothing, so the page scrolls as it would without this connection.
        return Offset.Zero
    }

    private companion object {
        const val COLLAPSE_THRESHOLD = 4f
    }
}

/** What the bar's builder declares: ordinary tabs with a label, and the one icon-only standalone tab. */
class FloatingTabBarScope internal constructor() {
    /**
     * text is null only for the standalone tab, which TabCell then draws as an icon alone.
     */
    internal class Tab(
        val key: Any,
        val text: (@Composable () -> Unit)?,
        val icon: @Composable () -> Unit,
        val onClick: () -> Unit,
    )

    /**
     * Kept in declaration order; nothing stops two tabs sharing a key, and every tab with the
     * selected key is drawn as selected.
     */
    internal val tabs = mutableListOf<Tab>()
    /**
     * A second standaloneTab call replaces the first; there is at most one.
     */
    internal var standalone: Tab? = null

    fun tab(key: Any, text: @Composable () -> Unit, icon: @Composable () -> Unit, onClick: () -> Unit) {
        tabs += Tab(key, text, icon, onClick)
    }

    fun standaloneTab(key: Any, icon: @Composable () -> Unit, onClick: () -> Unit) {
        standalone = Tab(key, null, icon, onClick)
    }
}

/**
 * A floating pill of tabs with a standalone tab beside it. Expanded, every tab shows its label and the
 * [expandedAccessory] sits above the bar; collapsed (the page scrolled, see
 * [FloatingTabBarScrollConnection]) only the selected tab stays, with the [inlineAccessory] between it
 * and the standalone tab. The builder in [content] is run again only when [contentKey] changes.
 */
@Composable
fun FloatingTabBar(
    selectedTabKey: Any,
    scrollConnection: FloatingTabBarScrollConnection,
    modifier: Modifier = Modifier,
    tabBarContentModifier: @Composable () -> Modifier = { Modifier },
    inlineAccessory: (@Composable SharedTransitionScope.(Modifier, AnimatedVisibilityScope) -> Unit)? = null,
    expandedAccessory: (@Composable SharedTransitionScope.(Modifier, AnimatedVisibilityScope) -> Unit)? = null,
    colors: FloatingTabBarColors,
    elevations: FloatingTabBarElevations,
    sizes: FloatingTabBarSizes = FloatingTabBarDefaults.sizes(),
    contentKey: Any? = null,
    content: FloatingTabBarScope.() -> Unit,
) {
    // The builder runs at first composition and again only when contentKey changes; with
    // contentKey left null the declared tabs, and their callbacks, stay as first built for as long
    // as this call stays in the composition.
    val scope = remember(contentKey) { FloatingTabBarScope().apply(content) }
    // 50 percent corners round each pill's ends fully at any height.
    val pill = remember { RoundedCornerShape(50) }
    // Supplies the SharedTransitionScope that the accessories receive, together with the
    // AnimatedContent scope, so they can match elements across the two states.
    SharedTransitionLayout(modifier) {
        AnimatedContent(
            targetState = scrollConnection.isCollapsed,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "floatingTabBar",
        ) { collapsed ->
            val animatedScope = this
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The expanded accessory sits above the bar and is never drawn while collapsed.
                if (!collapsed && expandedAccessory != null) {
                    expandedAccessory(
                        Modifier.shadow(elevations.accessory, pill).background(colors.accessory, pill),
                        animatedScope,
                    )
                }
                Row(
                    Modifier.height(sizes.barHeight),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Collapsed, only tabs whose key equals selectedTabKey remain; when the
                    // standalone tab is the selected one nothing matches and shown is empty.
                    val shown = if (collapsed) scope.tabs.filter { it.key == selectedTabKey } else scope.tabs
                    // No empty pill is drawn when no tab is shown.
                    if (shown.isNotEmpty()) {
                        // Expanded, the pill takes the width left over; collapsed, it wraps its
                        // single square cell.
                        Row(
                            Modifier
                                .then(if (collapsed) Modifier else Modifier.weight(1f))
                                .fillMaxHeight()
                                .shadow(elevations.tabBar, pill)
                                .then(tabBarContentModifier())
                                .background(colors.tabBar, pill)
                                .padding(sizes.containerPadding),
                        ) {
                            // Expanded tabs share the pill's width equally; a collapsed tab is
                            // kept square.
                            shown.forEach { tab ->
                                TabCell(
                                    tab,
                                    tab.key == selectedTabKey,
                                    colors.indicator,
                                    sizes.tabPadding,
                                    showText = !collapsed,
                                    if (collapsed) Modifier.aspectRatio(1f) else Modifier.weight(1f),
                                )
                            }
                        }
                    }
                    // The collapsed inline accessory takes the free width between the selected tab
                    // and the standalone pill.
                    if (collapsed && inlineAccessory != null) {
                        inlineAccessory(
                            Modifier.weight(1f).shadow(elevations.accessory, pill).background(colors.accessory, pill),
                            animatedScope,
                        )
                    } else if (shown.isEmpty()) {
                        // With no tabs shown and no inline accessory, this empty filler keeps the
                        // standalone pill at the row's end.
                        Box(Modifier.weight(1f))
                    }
                    // The standalone tab is drawn in both states as a square pill sized by the
                    // bar's height.
                    scope.standalone?.let { tab ->
                        Box(
                            Modifier
                                .fillMaxHeight()
                                .aspectRatio(1f)
                                .shadow(elevations.tabBar, pill)
                                .then(tabBarContentModifier())
                                .background(colors.tabBar, pill)
                                .padding(sizes.containerPadding),
                        ) {
                            // The standalone cell never shows text, and is marked selected when
                            // its key is the selected one.
                            TabCell(tab, tab.key == selectedTabKey, colors.indicator, sizes.tabPadding, false, Modifier.aspectRatio(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one tab as a pill-shaped, selectable cell: the icon always, the label only when asked.
 */
@Composable
private fun TabCell(
    tab: FloatingTabBarScope.Tab,
    selected: Boolean,
    indicator: Color,
    padding: PaddingValues,
    showText: Boolean,
    modifier: Modifier,
) {
    // Clipping comes before the background and selectable, so both the indicator fill and the
    // press feedback take the pill shape; the padding sits innermost, around the icon and label.
    Column(
        modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(50))
            .background(if (selected) indicator else Color.Transparent)
            .selectable(selected, role = Role.Tab, onClick = tab.onClick)
            .padding(padding),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        tab.icon()
        // Collapsed, the selected tab shows its icon alone.
        if (showText) tab.text?.invoke()
    }
}
