/*
 * Shows the top page of the detail stack: a header, then the songs, sections and suggestions in
 * one lazy list. The "local:all" page is handed whole to LocalMusicScreen. Choosing "show all" on
 * a section stores it in active, and the page shows that section as a grid until back clears it.
 * On the downloads page, a picked set of song ids switches the song rows into check rows;
 * DownloadButton starts and ends that picking and deletes the chosen songs. Playback, swipes and
 * long presses go through callbacks built once here and shared by the header and the rows.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import androidx.media3.session.MediaController
import coil3.compose.AsyncImage
import com.dorvavik.florobeat.QueueSource
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.model.BrowseType
import com.dorvavik.florobeat.data.model.DetailPage
import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.PlaybackSourceType
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.UiState
import com.dorvavik.florobeat.data.model.artworkAt
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.playFrom
import com.dorvavik.florobeat.playNextSong
import com.dorvavik.florobeat.ui.LOCAL_PLAYLIST
import com.dorvavik.florobeat.ui.MainViewModel
import com.dorvavik.florobeat.ui.addSuggestedSong
import com.dorvavik.florobeat.ui.asUserPlaylist
import com.dorvavik.florobeat.ui.components.MessageState
import com.dorvavik.florobeat.ui.components.PAGE_GUTTER
import com.dorvavik.florobeat.ui.components.SongRow
import com.dorvavik.florobeat.ui.deletePlaylist
import com.dorvavik.florobeat.ui.reloadLocalDetail
import com.dorvavik.florobeat.ui.renamePlaylist
import com.dorvavik.florobeat.ui.theme.ArtworkPalette
import com.dorvavik.florobeat.ui.theme.rememberArtworkPalette
import com.dorvavik.florobeat.deleteCollection
import com.dorvavik.florobeat.deleteSelectedDownloads
import com.dorvavik.florobeat.download.Downloads
import com.dorvavik.florobeat.ui.components.LocalSongActions
import com.dorvavik.florobeat.ui.toggleSaved
import com.dorvavik.florobeat.ui.toggleSubscribed
import kotlinx.coroutines.launch

/**
 * The top page of the detail stack: an album, playlist or artist (or the device's liked songs,
 * playlists and music) with its songs, sections and suggestions. Back pops it.
 */
@Composable
fun DetailScreen(
    viewModel: MainViewModel,
    page: DetailPage,
    controller: MediaController?,
    currentSong: Song?,
    isPlaying: Boolean,
    onItemClick: (ShelfItem, HomeShelf) -> Unit,
    showQueueNotice: (String) -> Unit,
) {
    // The palette comes from the page's thumbnail and colours the whole page, its text and its
    // icons.
    val palette = rememberArtworkPalette(page.thumbnailUrl)
    val owned by viewModel.ownedPlaylists.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // "Show all" of an artist's section lists it whole; back returns to the page.
    var active by remember(page.browseId) { mutableStateOf<HomeShelf?>(null) }
    var renaming by remember { mutableStateOf(false) }
    // The downloads page's songs picked for deleting; null until its "Delete" starts picking.
    val picked = remember(page.browseId) { mutableStateOf<Set<String>?>(null) }
    // Back first closes an expanded section and only then pops the page, the same as the arrow
    // button.
    BackHandler { if (active != null) active = null else viewModel.closeDetail() }
    // The page type's name must also be a PlaybackSourceType name, because valueOf throws for a
    // name it does not know.
    val source = QueueSource(page.title, PlaybackSourceType.valueOf(page.type.name), page.browseId)
    // Playback is started in this screen's coroutine scope, with the list, the tapped index and
    // the page as the queue source.
    val onSongClick: (List<Song>, Int) -> Unit = { songs, i -> scope.launch { playFrom(controller, songs, i, source) } }
    // The setting is read at swipe time, so turning it off makes swipes do nothing without a
    // recomposition.
    val onSongSwipe: (Song) -> Unit = { if (AppSettings.swipeToPlayNext.value) playNextSong(controller, it, page.title, showQueueNotice, context) }
    val onSongLongPress = LocalSongActions.current
    // Local playlists and playlists the user owns can be renamed, deleted and offered suggestions.
    val editable = page.browseId.startsWith(LOCAL_PLAYLIST) || page.browseId in owned

    Column(Modifier.fillMaxSize().background(palette.background).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { if (active != null) active = null else viewModel.closeDetail() }) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back), tint = palette.onBackground)
            }
            Text(
                active?.title ?: page.title,
                Modifier.weight(1f),
                color = palette.onBackground,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (editable) {
                IconButton(onClick = { renaming = true }) { Icon(Icons.Rounded.Edit, stringResource(R.string.rename_playlist), tint = palette.onBackground) }
                // The delete runs in the view model's scope, so it is not cancelled when the page
                // leaves composition.
                IconButton(onClick = { viewModel.viewModelScope.launch { viewModel.deletePlaylist(page.asUserPlaylist()) } }) {
                    Icon(Icons.Rounded.Delete, stringResource(R.string.delete_playlist), tint = palette.onBackground)
                }
            }
        }
        if (renaming) {
            // The dialog starts with the current title and hands the new name to renamePlaylist.
            NameDialog(R.string.rename_playlist, page.title, onDismiss = { renaming = false }) { name ->
                viewModel.viewModelScope.launch { viewModel.renamePlaylist(page.asUserPlaylist(), name) }
            }
        }
        val shelf = active
        when {
            // "local:all" is checked first, so an expanded section never replaces the local music
            // screen.
            page.browseId == "local:all" -> LocalMusicScreen(viewModel, page, palette, onSongClick)
            // The grid uses adaptive columns at least 140 dp wide, and clicks are reported with
            // the expanded section as their shelf.
            shelf != null -> LazyVerticalGrid(
                GridCells.Adaptive(140.dp),
                contentPadding = PaddingValues(start = PAGE_GUTTER, end = PAGE_GUTTER, bottom = BAR_CLEARANCE),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                val onClick: (ShelfItem) -> Unit = { onItemClick(it, shelf) }
                items(shelf.items.size, contentType = ArtistShelfGridContentTypeLookup(ArtistShelfGridNoContentType, shelf.items)) {
                    ArtistShelfGridItemContent(shelf.items, null, palette, onClick).invoke(this, it, currentComposer, 0)
                }
            }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = BAR_CLEARANCE)) {
                // The header is always the first item, with a fixed key, whatever the loading
                // state of the songs.
                item(key = "header") { DetailHeader(viewModel, page, palette, onSongClick, picked) }
                when (val s = page.songs) {
                    UiState.Loading -> item(key = "loading") {
                        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    }
                    is UiState.Error -> item(key = "error") { MessageState(s.message, Modifier.padding(vertical = 24.dp)) }
                    is UiState.Success -> {
                        // Rows keep each song's index, and the key and number lookups depend on
                        // it.
                        val rows = s.data.withIndex().toList()
                        // Numbers are 1-based positions by video id. toMap keeps the last
                        // duplicate, so in [a, b, a] the song a is numbered 3 and b is numbered 2.
                        val numbers = s.data.mapIndexed { i, song -> song.videoId to i + 1 }.toMap()
                        val content = DetailScreenIndexedSongContent(
                            rows, currentSong, page.type == BrowseType.ALBUM, page, onSongClick, s.data, onSongLongPress, onSongSwipe,
                            numbers, palette, null, isPlaying, s.data,
                        )
                        // The index in the key keeps repeated songs apart, for example "song:0:a"
                        // and "song:2:a". While picking, the rows become check rows instead of
                        // normal song rows.
                        items(
                            rows.size,
                            key = DetailScreenIndexedKey({ i, e -> "song:$i:${e.value.videoId}" }, rows),
                            contentType = DetailScreenIndexedNullContentType(rows),
                        ) { if (picked.value == null) content.invoke(this, it) else SelectableSongRow(rows[it].value, palette, picked) }
                    }
                }
                // Sections become shelves so they can share the home shelf rows and their "show
                // all".
                val shelves = page.sections.map { HomeShelf(it.title, it.items) }
                if (shelves.isNotEmpty()) {
                    // A click is reported with the first shelf that contains the item, so an item
                    // found in two sections counts as part of the earlier one.
                    val sectionRows = ShelfRowContent(shelves, palette, { active = it }, { item -> onItemClick(item, shelves.first { item in it.items }) }, null)
                    items(
                        shelves.size,
                        key = { "section:$it" },
                        contentType = DetailSectionContentTypeLookup(DetailSectionNoContentType, shelves),
                    ) { with(sectionRows) { Content(it) } }
                }
                // Suggestions appear only on editable pages, and adding one targets this page's
                // playlist id.
                if (page.suggested.isNotEmpty() && editable) {
                    item(key = "suggested") { SectionHeading(stringResource(R.string.suggested), palette, null) }
                    val onAdd: (Song) -> Unit = { song ->
                        viewModel.viewModelScope.launch { addSuggestedSong(page.asUserPlaylist().playlistId, song, viewModel, page.browseId) }
                    }
                    val content = DetailScreenSuggestedContent(page.suggested, palette, onSongClick, page.suggested, onSongLongPress, onAdd, null)
                    items(
                        page.suggested.size,
                        key = DetailScreenItemsKey({ "suggested:" + (it as Song).videoId }, page.suggested),
                        contentType = DetailScreenItemsContentType(DetailScreenItemsNullContentType, page.suggested),
                    ) { content.invoke(this, it) }
                }
            }
        }
    }
}

/** Artwork, titles and the page's actions: play, shuffle, save and subscribe. */
@Composable
private fun DetailHeader(viewModel: MainViewModel, page: DetailPage, palette: ArtworkPalette, onSongClick: (List<Song>, Int) -> Unit, picked: MutableState<Set<String>?>) {
    // Songs stay empty until they load, so play, shuffle and download are hidden while loading or
    // after an error.
    val songs = (page.songs as? UiState.Success)?.data.orEmpty()
    Column(Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER), horizontalAlignment = Alignment.CenterHorizontally) {
        page.thumbnailUrl?.let {
            // Artist artwork is clipped to a circle; other artwork gets rounded corners.
            AsyncImage(
                artworkAt(it, 544), page.title,
                Modifier.size(200.dp).clip(if (page.type == BrowseType.ARTIST) CircleShape else RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        Text(page.title, Modifier.padding(top = 12.dp), color = palette.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // A blank subtitle and missing counts are dropped, and each remaining line is drawn in
        // turn.
        listOfNotNull(page.subtitle.ifBlank { null }, page.subscriberCountText, page.monthlyListeners).forEach {
            Text(it, color = palette.onBackgroundVariant, fontSize = 14.sp)
        }
        page.description?.let { Text(it, Modifier.padding(top = 8.dp), color = palette.onBackgroundVariant, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis) }
        // The buttons flow onto a second line rather than squeezing a label on a narrow screen.
        FlowRow(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
            if (songs.isNotEmpty()) {
                FilledTonalButton(PlaySongAction(onSongClick, songs, songs.first())) { Text(stringResource(R.string.play)) }
                // Shuffle plays a shuffled copy from its first song.
                FilledTonalButton({ onSongClick(songs.shuffled(), 0) }) { Text(stringResource(R.string.shuffle)) }
                DownloadButton(viewModel, page, songs, picked)
            }
            page.library?.let { lib ->
                FilledTonalButton({ viewModel.viewModelScope.launch { viewModel.toggleSaved(page) } }) {
                    Text(stringResource(if (lib.saved) R.string.remove_from_library else R.string.add_to_library))
                }
            }
            page.subscription?.let { sub ->
                FilledTonalButton({ viewModel.viewModelScope.launch { viewModel.toggleSubscribed(page) } }) {
                    Text(stringResource(if (sub.subscribed) R.string.unsubscribe else R.string.subscribe))
                }
            }
        }
    }
}

/** Saves an album or playlist for offline play; on a downloaded page, deletes what it holds. */
@Composable
private fun DownloadButton(viewModel: MainViewModel, page: DetailPage, songs: List<Song>, picked: MutableState<Set<String>?>) {
    val context = LocalContext.current
    // A non-null record id means this page is a downloaded collection, and deleting it also closes
    // the page.
    val recordId = Downloads.recordIdOf(page.browseId)
    when {
        // The branches are checked in order: downloaded collection, then the downloads page, then
        // a download button for pages that are neither artists nor local. Any other page shows no
        // button.
        recordId != null -> FilledTonalButton({ viewModel.viewModelScope.launch { deleteCollection(context, recordId); viewModel.closeDetail() } }) {
            Text(stringResource(R.string.delete))
        }
        page.browseId == "local:downloads" -> {
            // The downloads page deletes only the songs picked on it, once the user confirms.
            val selection = picked.value
            var asking by remember { mutableStateOf(false) }
            // Select all appears only while picking, and it picks every song on the page.
            if (selection != null) FilledTonalButton({ picked.value = songs.map { it.videoId }.toSet() }) { Text(stringResource(R.string.select_all)) }
            // The first tap starts picking with an empty set, and later taps ask for confirmation.
            // With nothing picked the button is disabled; before picking starts, null makes the
            // check pass, so it is enabled.
            FilledTonalButton({ if (selection == null) picked.value = emptySet() else asking = true }, enabled = selection?.isEmpty() != true) {
                Text(stringResource(R.string.delete))
            }
            if (asking) AlertDialog(
                onDismissRequest = { asking = false },
                text = { Text(stringResource(R.string.delete_download_confirmation)) },
                confirmButton = {
                    TextButton({
                        asking = false
                        // Picking ends before the deletion starts, so the rows go back to normal
                        // at once.
                        picked.value = null
                        // The chosen songs are the ones whose ids are in the selection read when
                        // this dialog was composed.
                        val chosen = songs.filter { it.videoId in selection.orEmpty() }
                        // The page closes only when nothing is left on it.
                        viewModel.viewModelScope.launch {
                            deleteSelectedDownloads(chosen, context)
                            // When every song was chosen, the page is closed; otherwise it reloads
                            // to show what is left.
                            if (chosen.size == songs.size) viewModel.closeDetail() else viewModel.reloadLocalDetail(page.browseId)
                        }
                    }) { Text(stringResource(R.string.delete)) }
                },
                dismissButton = { TextButton({ asking = false }) { Text(stringResource(R.string.cancel)) } },
            )
        }
        // The download covers the songs loaded on the page, under its title and artwork.
        page.type != BrowseType.ARTIST && !page.browseId.startsWith("local:") -> FilledTonalButton({
            Downloads.downloadCollection(context, page.browseId, page.title, page.thumbnailUrl, songs)
        }) { Text(stringResource(R.string.download)) }
    }
}

/** A downloaded song while the downloads page picks songs to delete: a tap toggles its check. */
@Composable
private fun SelectableSongRow(song: Song, palette: ArtworkPalette, picked: MutableState<Set<String>?>) {
    // A tap on the row or the check adds the song's id to the picked set, or removes it if it is
    // already there. A new set is written each time, so the state change recomposes the rows.
    val selection = picked.value.orEmpty()
    val toggle = { picked.value = if (song.videoId in selection) selection - song.videoId else selection + song.videoId }
    Row(verticalAlignment = Alignment.CenterVertically) {
        SongRow(song, toggle, modifier = Modifier.weight(1f), secondaryTextColor = palette.onBackgroundVariant)
        IconToggleButton(song.videoId in selection, { toggle() }) {
            Icon(if (song.videoId in selection) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked, stringResource(R.string.selected), tint = palette.accent)
        }
    }
}

/** A suggested song for a playlist of the user's, with a button that adds it. */
@Composable
fun SuggestedSongRow(song: Song, palette: ArtworkPalette, onClick: () -> Unit, onLongPress: () -> Unit, onAdd: () -> Unit, downloadedTint: Color?) {
    // Shows a song row that takes the remaining width, followed by an add button in the palette's
    // accent colour that calls onAdd.
    Row(verticalAlignment = Alignment.CenterVertically) {
        SongRow(song, onClick, onLongPress, modifier = Modifier.weight(1f), secondaryTextColor = palette.onBackgroundVariant, downloadedTint = downloadedTint)
        IconButton(onClick = onAdd) { Icon(Icons.Rounded.Add, stringResource(R.string.add_to_playlist), tint = palette.accent) }
    }
}
