/*
 * Builds the library tab as one keyed LazyColumn, which two full-screen modes replace early:
 * Replay, and a grid page listing one shelf. It reads the view model's library and history flows,
 * the local playlist store, the saved downloads and the pinned-playlist setting, and starts the
 * library and history loads on entry. Device playlists, downloaded collections and the account's
 * Playlists shelf merge into one row with pinned entries first. Each other shelf and each history
 * shelf becomes a header plus a horizontal row through libraryShelf. NameDialog and
 * PlaylistPickerDialog create playlists or add a song, running the view model calls in its own
 * scope.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.dorvavik.florobeat.LoadHistoryAction
import com.dorvavik.florobeat.LoadLibraryAction
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.LocalPlaylistStore
import com.dorvavik.florobeat.download.Downloads
import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.UiState
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.ui.MainViewModel
import com.dorvavik.florobeat.ui.addToPlaylist
import com.dorvavik.florobeat.ui.components.FloroSectionHeader
import com.dorvavik.florobeat.ui.components.PAGE_GUTTER
import com.dorvavik.florobeat.ui.components.PlaylistItemContent
import com.dorvavik.florobeat.ui.components.PlaylistItemContentType
import com.dorvavik.florobeat.ui.components.PlaylistItemNoContentType
import com.dorvavik.florobeat.ui.createPlaylist
import com.dorvavik.florobeat.ui.replay.ReplayScreen
import kotlinx.coroutines.launch

/**
 * The Library tab: category chips, Replay, the device's and the account's playlists (pinned ones
 * first), albums, artists and the listening history. A chip or a heading lists one shelf whole.
 */
@Composable
fun LibraryScreen(viewModel: MainViewModel, onItemClick: (ShelfItem, HomeShelf) -> Unit) {
    // Library and history are UiState flows. Only their Success data is listed, and a library
    // Error replaces the account shelves with its message.
    val state by viewModel.library.collectAsState()
    val history by viewModel.history.collectAsState()
    val local by LocalPlaylistStore.playlists.collectAsState()
    val pinnedState = AppSettings.pinnedPlaylists.collectAsState()
    // Keyed on the view model, so both loads start once when the screen enters composition,
    // library first, and run again only if a different view model is passed.
    LaunchedEffect(viewModel) {
        LoadLibraryAction(viewModel)()
        LoadHistoryAction(viewModel)()
    }
    // Non-null while one shelf is shown whole as a grid page in place of the list.
    var showAll by remember { mutableStateOf<HomeShelf?>(null) }
    var replay by remember { mutableStateOf(false) }
    var naming by remember { mutableStateOf(false) }
    // Long-press toggles a pin by browseId. With pins [a], an item with id a leaves [] and one
    // with id b gives [a, b]; an item without a browseId does nothing.
    val onPin: (ShelfItem) -> Unit = { item ->
        val pinned = pinnedState.value
        item.browseId?.let { AppSettings.setPinnedPlaylists(if (it in pinned) pinned - it else pinned + it) }
    }
    // Opening from the chips or the playlist row wraps the item in an untitled one-item shelf, so
    // the click handler gets that shelf as the item's context.
    val onOpen: (ShelfItem) -> Unit = { onItemClick(it, HomeShelf("", listOf(it))) }

    // Replay is checked before the grid page, so it wins if both are set. Each mode returns early
    // and installs a BackHandler only while shown, so back closes the mode instead of the screen.
    if (replay) {
        BackHandler { replay = false }
        return ReplayScreen(onClose = { replay = false })
    }
    showAll?.let { shelf ->
        BackHandler { showAll = null }
        // The grid page gets the pins as a State rather than a list, so it reads the current pins
        // at each use; clicks there pass the whole shelf as context.
        return LibraryGridPage(shelf, pinnedState, onBack = { showAll = null }, onClick = { onItemClick(it, shelf) }, onPin)
    }
    if (naming) {
        // The playlist is created in the view model's scope, so the call continues after the
        // dialog closes. NameDialog closes itself before handing over the name.
        NameDialog(R.string.new_playlist, "", onDismiss = { naming = false }) { name ->
            viewModel.viewModelScope.launch { viewModel.createPlaylist(name, null) }
        }
    }
    // The collected list is only the key for recomputing; the items themselves are read from
    // toUserPlaylists() and mapped to shelf items that keep their browseId.
    val localItems = remember(local) {
        LocalPlaylistStore.toUserPlaylists().map { ShelfItem(it.title, it.subtitle, it.thumbnailUrl, browseId = it.browseId) }
    }
    // Saved albums and playlists sit with the playlists; each opens the copy on the device.
    val context = LocalContext.current
    val saved by Downloads.saved.collectAsState()
    // Starts empty and reloads downloadedCollections whenever the saved set changes, so the
    // playlist row fills in once that read finishes.
    val downloaded by produceState(emptyList<ShelfItem>(), saved) {
        value = Downloads.downloadedCollections(context).map { ShelfItem(it.title, "", it.thumbnailUrl, null, it.browseId) }
    }
    val shelves = (state as? UiState.Success)?.data?.shelves.orEmpty()
    val pinned = pinnedState.value
    // Device playlists come first, then downloads, then the account's shelf titled Playlists.
    // distinctBy keeps the first entry per browseId, so a device copy hides the others. The stable
    // sort then lifts pinned entries and keeps the rest in order: [A, B pinned, C] becomes [B, A,
    // C].
    val playlists = (localItems + downloaded + shelves.firstOrNull { it.title == "Playlists" }?.items.orEmpty())
        .distinctBy { it.browseId }.sortedByDescending { it.browseId in pinned }
    val chips = listOf(
        LibraryCategoryChip(stringResource(R.string.liked_music), Icons.Rounded.Favorite, "liked"),
        LibraryCategoryChip(stringResource(R.string.downloads), Icons.Rounded.DownloadDone, "local:downloads"),
        LibraryCategoryChip(stringResource(R.string.local_music), Icons.Rounded.PhoneAndroid, "local:all"),
        LibraryCategoryChip(stringResource(R.string.playlists), Icons.AutoMirrored.Rounded.QueueMusic, "playlists"),
        LibraryCategoryChip(stringResource(R.string.albums), Icons.Rounded.Album, "albums"),
        LibraryCategoryChip(stringResource(R.string.artists), Icons.Rounded.Person, "artists"),
    )
    // Every item needs a key unique within this column. The title, chips, replay and playlists
    // keys are fixed, and the prefixes heading:, row: and history: keep the shelf-derived keys
    // apart.
    LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(bottom = BAR_CLEARANCE)) {
        item(key = "title") { PageTitle(stringResource(R.string.library)) }
        item(key = "chips") {
            val content = LibraryChipItemContent(
                chips, MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.outline, onOpen, state, localItems, { showAll = it },
            )
            LazyRow(Modifier.padding(top = 12.dp), contentPadding = PaddingValues(horizontal = PAGE_GUTTER), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(chips.size) { with(content) { Content(it) } }
            }
        }
        item(key = "replay") {
            // Tapping sets replay, which swaps the whole screen for ReplayScreen on the next
            // composition.
            Text(
                stringResource(R.string.your_replay),
                Modifier.fillMaxWidth().clickable { replay = true }.padding(horizontal = PAGE_GUTTER, vertical = 16.dp),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        item(key = "playlists") {
            FloroSectionHeader(stringResource(R.string.your_playlists), actionText = stringResource(R.string.new_playlist), onAction = { naming = true })
        }
        // The merged playlists row is built whether or not the library loaded, so device playlists
        // and downloads stay visible when the account shelves fail.
        libraryShelf("playlists", HomeShelf("Playlists", playlists), pinned, { showAll = it }, onOpen, onPin)
        // On error only the message takes the place of the account shelves. Otherwise the
        // Playlists shelf is skipped, because it is already merged above, and empty shelves are
        // skipped too.
        when (val s = state) {
            is UiState.Error -> item(key = "account") {
                Text(s.message, Modifier.padding(PAGE_GUTTER), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> shelves.filter { it.title != "Playlists" && it.items.isNotEmpty() }.forEach { shelf ->
                item(key = "heading:" + shelf.title) { FloroSectionHeader(shelf.title, actionText = stringResource(R.string.show_all), onAction = { showAll = shelf }) }
                libraryShelf(shelf.title, shelf, pinned, { showAll = it }, onOpen, onPin)
            }
        }
        (history as? UiState.Success)?.data?.forEach { shelf ->
            item(key = "history:" + shelf.title) { FloroSectionHeader(stringResource(R.string.listening_history) + " · " + shelf.title) }
            // History rows pass their own shelf on click and ignore long-press, so history items
            // cannot be pinned. Their row key becomes row:history:title, which stays distinct from
            // the header's history:title.
            libraryShelf("history:" + shelf.title, shelf, pinned, { showAll = it }, { onItemClick(it, shelf) }, {})
        }
    }
}

/**
 * Adds one column item holding a horizontal row for a shelf, keyed row: plus key. It adds nothing
 * for an empty shelf, so no empty row or unused key is left.
 */
private fun LazyListScope.libraryShelf(
    key: String,
    shelf: HomeShelf,
    pinned: List<String>,
    onShowAll: (HomeShelf) -> Unit,
    onClick: (ShelfItem) -> Unit,
    onLongPress: (ShelfItem) -> Unit,
) {
    if (shelf.items.isEmpty()) return
    item(key = "row:$key") {
        val content = LibraryGridShelfItemContent(shelf.items, onClick, onLongPress, pinned)
        LazyRow(contentPadding = PaddingValues(horizontal = PAGE_GUTTER), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Content types come per index from LibraryGridShelfContentTypeOf, with a default that
            // returns null for every item. Each cell is drawn by invoking content with the row's
            // item scope and the index.
            items(shelf.items.size, contentType = LibraryGridShelfContentTypeOf(LibraryGridShelfDefaultContentType, shelf.items)) { content.invoke(this, it) }
        }
    }
}

/** One shelf whole, as a grid, in the order the sort button picks. */
@Composable
private fun LibraryGridPage(
    shelf: HomeShelf,
    pinned: androidx.compose.runtime.State<List<String>>,
    onBack: () -> Unit,
    onClick: (ShelfItem) -> Unit,
    onLongPress: (ShelfItem) -> Unit,
) {
    val sorts = listOf(R.string.sort_default, R.string.sort_title_ascending, R.string.sort_title_descending)
    // The sort index 0, 1 or 2 picks a label from sorts. Because it is keyed on the shelf, opening
    // another shelf starts again at the default order.
    var sort by remember(shelf) { mutableIntStateOf(0) }
    // Titles are compared lowercased so that case does not separate them. Both sorts are stable,
    // so equal titles keep the shelf's order.
    val items = when (sort) {
        1 -> shelf.items.sortedBy { it.title.lowercase() }
        2 -> shelf.items.sortedByDescending { it.title.lowercase() }
        else -> shelf.items
    }
    // Adaptive cells fit as many columns of at least 140dp as the width allows, counting the 14dp
    // gaps: 320dp gives 2 columns, and 460dp gives 3.
    LazyVerticalGrid(
        GridCells.Adaptive(140.dp),
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(start = PAGE_GUTTER, end = PAGE_GUTTER, bottom = BAR_CLEARANCE),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back)) }
                Text(shelf.title, Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // Cycles through 0, 1, 2 and back: from 2, (2 + 1) % 3 gives 0.
                TextButton({ sort = (sort + 1) % sorts.size }) {
                    Icon(Icons.AutoMirrored.Rounded.Sort, stringResource(R.string.sort_library))
                    Text(stringResource(sorts[sort]), Modifier.padding(start = 4.dp))
                }
            }
        }
        items(items.size, contentType = LibraryGridPageContentTypeOf(LibraryGridPageDefaultContentType, items)) {
            LibraryGridPageItemContent(items, onClick, onLongPress, pinned).invoke(this, it)
        }
    }
}

/** Asks for a playlist's name; [onDone] gets it when it is not blank. */
@Composable
internal fun NameDialog(@StringRes title: Int, initial: String, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    // Remembered without a key, so a changed initial does not reset text already typed. Confirm
    // closes the dialog first, then passes the trimmed name: "  Road trip " becomes "Road trip".
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        text = { OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.playlist_name)) }, singleLine = true) },
        confirmButton = {
            TextButton({ onDismiss(); onDone(name.trim()) }, enabled = name.isNotBlank()) { Text(stringResource(R.string.done)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Adds [song] to a playlist the user picks (the device's first, then the account's), or to a new one. */
@Composable
fun PlaylistPickerDialog(viewModel: MainViewModel, song: Song, onDismiss: () -> Unit) {
    val account by viewModel.playlists.collectAsState()
    val local by LocalPlaylistStore.playlists.collectAsState()
    // Device playlists come first, then the account's. The list is recomputed when either flow
    // emits, and the device part is read from toUserPlaylists().
    val items = remember(account, local) { LocalPlaylistStore.toUserPlaylists() + account }
    var naming by remember { mutableStateOf(false) }
    // The account's playlists are loaded with the library; signed in, the picker loads them if the tab has not.
    LaunchedEffect(viewModel) { viewModel.loadLibrary() }
    if (naming) {
        // The name dialog replaces the picker and shares its onDismiss, so finishing or cancelling
        // it closes the picker too. The new playlist is created with the song already in it.
        return NameDialog(R.string.new_playlist, "", onDismiss) { name -> viewModel.viewModelScope.launch { viewModel.createPlaylist(name, song) } }
    }
    // Picking a playlist closes the dialog first. The add runs in the view model's scope, so it is
    // not cancelled when the dialog leaves composition.
    val content = PlaylistItemContent(items) { pl ->
        onDismiss()
        viewModel.viewModelScope.launch { viewModel.addToPlaylist(pl, song) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.add_to_playlist)) },
        text = {
            LazyColumn {
                items(items.size, contentType = PlaylistItemContentType(PlaylistItemNoContentType, items)) { content(this, it) }
            }
        },
        confirmButton = { TextButton({ naming = true }) { Text(stringResource(R.string.new_playlist)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
