/*
 * Shows the device's songs grouped by album in an adaptive grid. While loading it shows a spinner,
 * and on error it shows a message whose action asks for storage access when that permission is
 * missing. Selection is a set of album keys held here and reset whenever the song list changes.
 * While the set is non-empty, taps toggle albums instead of playing them, and a bar offers select
 * all, delete and cancel. Delete hands the chosen albums' songs to LocalMediaRepository and then
 * reloads this page through the view model.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.LocalMediaRepository
import com.dorvavik.florobeat.data.model.DetailPage
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.UiState
import com.dorvavik.florobeat.ui.MainViewModel
import com.dorvavik.florobeat.ui.components.MessageState
import com.dorvavik.florobeat.ui.components.PAGE_GUTTER
import com.dorvavik.florobeat.ui.reloadLocalDetail
import com.dorvavik.florobeat.ui.theme.ArtworkPalette
import kotlinx.coroutines.launch

private val LocalMusicSingletons = ComposableSingletonsLocalMusicScreen

/**
 * The device's audio by album: a tap plays the album, a long press starts selecting albums to
 * delete. Without the storage permission it says so and asks for it.
 */
@Composable
internal fun LocalMusicScreen(viewModel: MainViewModel, page: DetailPage, palette: ArtworkPalette, onPlay: (List<Song>, Int) -> Unit) {
    val context = LocalContext.current
    // The permission result, true or false, is written straight into storageGranted.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { viewModel.storageGranted.value = it }
    val songs = when (val s = page.songs) {
        // These early returns end the screen with just the spinner or the message; only Success
        // reaches the grid.
        UiState.Loading -> return Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        is UiState.Error -> {
            val missing = !LocalMediaRepository.hasStoragePermission(context)
            // With the permission already held, the message gets no action text, but its action
            // lambda still requests the permission when invoked.
            return MessageState(s.message, actionText = if (missing) stringResource(R.string.allow_access) else null) {
                ask.launch(LocalMediaRepository.storagePermission)
            }
        }
        is UiState.Success -> s.data
    }
    // Albums are grouped once per song list, in first-seen order, and songs with no album name
    // share one group. Artist and artwork come from each album's first song, and each key is
    // 'album:' plus the name. For example, songs on albums A, B, A give 'album:A' with two songs
    // and 'album:B' with one.
    val albums = remember(songs) {
        songs.groupBy { it.albumName.orEmpty() }.map { (album, tracks) ->
            AlbumEntry(album, tracks.first().artist, tracks.first().thumbnailUrl, false, tracks, false, "album:$album")
        }
    }
    // Keyed on songs, so a reload that yields a different list, such as after a delete, clears the
    // selection.
    var selected by remember(songs) { mutableStateOf(emptySet<String>()) }
    Column(Modifier.fillMaxSize()) {
        if (selected.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER), verticalAlignment = Alignment.CenterVertically) {
                // Select all takes every album's key, not only the albums currently visible.
                TextButton({ selected = albums.map { it.key }.toSet() }) { LocalMusicSingletons.selectAllCheck() }
                Spacer(Modifier.weight(1f))
                TextButton({
                    // The songs are read at tap time from the current selection. The work runs in
                    // the view model's scope, so leaving composition does not cancel it, and the
                    // reload runs only after delete returns.
                    val gone = albums.filter { it.key in selected }.flatMap { it.songs }
                    viewModel.viewModelScope.launch {
                        LocalMediaRepository.delete(context, gone)
                        viewModel.reloadLocalDetail(page.browseId)
                    }
                }, content = LocalMusicSingletons.deleteLabel)
                TextButton({ selected = emptySet() }, content = LocalMusicSingletons.cancelLabel)
            }
        }
        LazyVerticalGrid(
            GridCells.Adaptive(140.dp),
            contentPadding = PaddingValues(start = PAGE_GUTTER, end = PAGE_GUTTER, bottom = BAR_CLEARANCE),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // An empty library still gets a single item spanning every column of the grid.
            if (albums.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }, content = LocalMusicSingletons.noAlbumsGridItem)
            items(albums, key = { it.key }) { album ->
                val toggle = { selected = if (album.key in selected) selected - album.key else selected + album.key }
                Box {
                    // A tap plays the album from its first song unless a selection is active, in
                    // which case it toggles the album. toggle is also passed as the card's last
                    // callback.
                    SectionCard(
                        ShelfItem(album.title, album.artist, album.thumbnailUrl),
                        palette,
                        { if (selected.isEmpty()) onPlay(album.songs, 0) else toggle() },
                        Modifier.fillMaxWidth(),
                        toggle,
                    )
                    // Selected albums get a mark in the card's top-end corner, inset by 6 dp.
                    if (album.key in selected) Box(Modifier.align(Alignment.TopEnd).padding(6.dp)) { LocalMusicSingletons.selectedCheck() }
                }
            }
        }
    }
}
