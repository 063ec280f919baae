/*
 * Shows the Explore tab from two view-model flows: the explore feed and the opened mood or genre
 * page. An open page takes over the whole tab, and back closes it. Otherwise the feed state picks
 * a spinner, an error with retry, or a list of the mood grid followed by horizontally scrolling
 * shelves. Inside an open page, a local active shelf switches between rows of shelves and a grid
 * of one shelf, and back clears that before leaving the page. Every click reports the item
 * together with the shelf it came from.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorvavik.florobeat.LoadExploreAction
import com.dorvavik.florobeat.OpenMoodGenreAction
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.MoodGenre
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.data.model.UiState
import com.dorvavik.florobeat.ui.MainViewModel
import com.dorvavik.florobeat.ui.components.FloroSectionHeader
import com.dorvavik.florobeat.ui.components.MessageState
import com.dorvavik.florobeat.ui.components.PAGE_GUTTER
import com.dorvavik.florobeat.ui.theme.rememberArtworkPalette

/** The Explore tab: moods and genres, the explore shelves, and an opened mood or genre's page. */
@Composable
fun ExploreScreen(viewModel: MainViewModel, onItemClick: (ShelfItem, HomeShelf) -> Unit) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by viewModel.explore.collectAsStateWithLifecycle()
    // Non-null while a mood or genre page is open.
    val opened by viewModel.moodGenre.collectAsStateWithLifecycle()
    // Remembered per view model, so the first load and the retry button share one action object.
    val loadExplore = remember(viewModel) { LoadExploreAction(viewModel) }
    // Runs when the screen enters composition, and again if the view model changes.
    LaunchedEffect(viewModel) { loadExplore() }

    // Copied to a local so the null check smart-casts.
    val page = opened
    if (page != null) {
        // Composed only while a page is open, so back closes the page instead of leaving the tab.
        BackHandler { viewModel.closeMoodGenre() }
        MoodGenreScreen(page, onBack = viewModel::closeMoodGenre, onItemClick = onItemClick)
        // Returning here skips the feed entirely; the load effect above is already in place.
        return
    }
    when (val s = state) {
        UiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        is UiState.Error -> MessageState(s.message, actionText = stringResource(R.string.retry), onAction = loadExplore)
        is UiState.Success -> {
            val openGenre = remember(viewModel) { OpenMoodGenreAction(viewModel) }
            // The bottom padding keeps the last row clear of the floating bar.
            LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(bottom = BAR_CLEARANCE)) {
                item(key = "title") { PageTitle(stringResource(R.string.explore)) }
                // The mood grid is left out when there are no moods.
                if (s.data.moods.isNotEmpty()) item(key = "moods") { MoodGenreGrid(s.data.moods, openGenre) }
                s.data.shelves.forEachIndexed { i, shelf ->
                    item(key = "shelf:$i") {
                        // Remembered per shelf and callback; the click hands over the shelf with
                        // the item, and the String argument is ignored.
                        val onDiscoverClick = remember(shelf, onItemClick) { { item: ShelfItem, _: String -> onItemClick(item, shelf) } }
                        FloroSectionHeader(shelf.title)
                        LazyRow(contentPadding = PaddingValues(horizontal = PAGE_GUTTER), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            val content = DiscoverItemContent(shelf.items, onDiscoverClick, shelf, null)
                            // Keys are prefixed with the index, so one song listed twice gets
                            // "0:id" and "3:id"; an item without a videoId falls back to browseId,
                            // then to its title.
                            items(
                                shelf.items.size,
                                key = DiscoverKeyLookup({ it!! }, shelf.items.mapIndexed { i, item -> "$i:" + (item.videoId ?: item.browseId ?: item.title) }),
                                contentType = DiscoverContentTypeLookup(DiscoverNullContentType, shelf.items),
                            ) { content(this, it) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun PageTitle(title: String) {
    // Shared by the Explore and Home tabs as the page heading.
    Text(
        title,
        Modifier.padding(start = PAGE_GUTTER, end = PAGE_GUTTER, top = 16.dp),
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun MoodGenreGrid(moods: List<MoodGenre>, onOpen: (MoodGenre) -> Unit) {
    FloroSectionHeader(stringResource(R.string.explore_by_mood))
    // Chips wrap onto new lines when a line fills up, 8 dp apart both ways.
    FlowRow(
        Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each chip opens its own mood; the clip comes before clickable, so the press ripple is
        // rounded too.
        moods.forEach { mood ->
            Text(
                mood.title,
                Modifier.clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { onOpen(mood) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** An opened mood or genre: its shelves on a page coloured by its first artwork. */
@Composable
private fun MoodGenreScreen(page: MainViewModel.MoodGenrePage, onBack: () -> Unit, onItemClick: (ShelfItem, HomeShelf) -> Unit) {
    // Empty until the shelves load, so the palette starts from a null URL.
    val shelves = (page.shelves as? UiState.Success)?.data.orEmpty()
    // The page colours come from the first shelf's first thumbnail.
    val palette = rememberArtworkPalette(shelves.firstOrNull()?.items?.firstOrNull()?.thumbnailUrl)
    // "Show all" lists one shelf whole; back returns to the rows.
    var active by remember(page.genre) { mutableStateOf<HomeShelf?>(null) }
    // Added after the tab's own handler, so while a shelf is shown, back clears it and a second
    // back closes the page.
    active?.let { BackHandler { active = null } }
    Column(Modifier.fillMaxSize().background(palette.background).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The toolbar arrow follows the same two-step order as the back handler.
            IconButton(onClick = { if (active != null) active = null else onBack() }) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back), tint = palette.onBackground)
            }
            Text(
                active?.title ?: page.genre.title,
                color = palette.onBackground,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        val shown = active
        // Loading and error are checked before the active shelf, so a reload hides the grid.
        when {
            page.shelves is UiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            page.shelves is UiState.Error -> MessageState(page.shelves.message)
            // Adaptive columns of at least 140 dp, e.g. about 320 dp of room gives two.
            shown != null -> LazyVerticalGrid(
                GridCells.Adaptive(140.dp),
                contentPadding = PaddingValues(start = PAGE_GUTTER, end = PAGE_GUTTER, bottom = BAR_CLEARANCE),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Clicks report the shown shelf with the item.
                items(shown.items) { item ->
                    SectionCard(item, palette, { onItemClick(item, shown) }, Modifier.fillMaxWidth())
                }
            }
            else -> {
                // Rebuilt when the shelves, palette or click callback change; "Show all" sets the
                // active shelf, and an item listed in two shelves is reported with the first shelf
                // holding it.
                val rows = remember(shelves, palette, onItemClick) {
                    // A shelf's card knows only its item; the shelf is found again for the queue.
                    ShelfRowContent(shelves, palette, { active = it }, { item -> onItemClick(item, shelves.first { item in it.items }) }, null)
                }
                LazyColumn(contentPadding = PaddingValues(bottom = BAR_CLEARANCE)) {
                    // One lazy item per shelf, each drawn by the remembered row content at its
                    // index.
                    items(shelves.size) { i -> with(rows) { Content(i) } }
                }
            }
        }
    }
}
