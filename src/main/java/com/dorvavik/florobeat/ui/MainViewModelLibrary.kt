package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.LikedSongsStore
import com.dorvavik.florobeat.data.LocalPlaylistStore
import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.DetailPage
import com.dorvavik.florobeat.data.model.LibraryPage
import com.dorvavik.florobeat.data.model.PlaylistPrivacy
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.UiState
import com.dorvavik.florobeat.data.model.UserPlaylist

/** Browse ids of the device's own playlists start with this, before the store's id. */
const val LOCAL_PLAYLIST = "local:user_playlist:"

/** Loads the signed-in library for [identity]; a result for another listener is dropped. */
internal suspend fun MainViewModel.fetchLibrary(identity: String) {
    val page = YtMusicRepository.library()
    if (identity != listenerKey()) return
    _library.value = page.fold({ UiState.Success(it) }, { UiState.Error(friendly(it)) })
    val shelves = page.getOrNull()?.shelves ?: return
    libraryStale = false
    _playlists.value = shelves.firstOrNull { it.title == "Playlists" }?.items.orEmpty().mapNotNull { item ->
        item.browseId?.let { UserPlaylist(it.removePrefix("VL"), item.title, item.subtitle, item.thumbnailUrl, it) }
    }
    syncLikedMusic(identity)
}

/** Copies the account's liked songs into the device's store, so the liked page has them signed out too. */
internal suspend fun MainViewModel.syncLikedMusic(identity: String) {
    val first = YtMusicRepository.browseSongs("VLLM").getOrNull() ?: return
    first.songs.forEach { LikedSongsStore.add(it) }
    first.continuation?.let { runLikedMusicSync(it, identity) }
}

/** Changes the library's Playlists shelf in place, when the library has loaded. */
internal fun MainViewModel.editPlaylistShelf(edit: (List<ShelfItem>) -> List<ShelfItem>) {
    val page = (_library.value as? UiState.Success)?.data ?: return
    _library.value = UiState.Success(LibraryPage(page.shelves.map { if (it.title == "Playlists") it.copy(items = edit(it.items)) else it }))
}

internal fun MainViewModel.setPlaylistTitle(playlist: UserPlaylist, name: String) {
    _playlists.value = _playlists.value.map { if (it.playlistId == playlist.playlistId) it.copy(title = name) else it }
    editPlaylistShelf { p -> p.map { if (it.browseId == playlist.browseId) it.copy(title = name) else it } }
    _detailStack.value = _detailStack.value.map { if (it.browseId == playlist.browseId) it.copy(title = name) else it }
}

/** The playlist an opened page shows, as the playlist edits take it. */
fun DetailPage.asUserPlaylist() =
    UserPlaylist(browseId.removePrefix(LOCAL_PLAYLIST).removePrefix("VL"), title, subtitle, thumbnailUrl, browseId)

// Account playlists change through YouTube Music, the device's through LocalPlaylistStore; an
// open local page then loads again from the store.

/** A new playlist, with [song] in it when one is given: on the account when signed in, else on the device. */
suspend fun MainViewModel.createPlaylist(name: String, song: Song?) {
    if (_signedIn.value) createPlaylistWithSong(name, PlaylistPrivacy.PRIVATE, song, this)
    else LocalPlaylistStore.createPlaylist(name, song)
}

suspend fun MainViewModel.renamePlaylist(playlist: UserPlaylist, name: String) {
    if (!playlist.browseId.startsWith(LOCAL_PLAYLIST)) return renameUserPlaylist(playlist, name)
    LocalPlaylistStore.renamePlaylist(playlist.playlistId, name)
    setPlaylistTitle(playlist, name)
}

suspend fun MainViewModel.deletePlaylist(playlist: UserPlaylist) {
    if (!playlist.browseId.startsWith(LOCAL_PLAYLIST)) return deletePlaylistAndRefresh(playlist, this)
    LocalPlaylistStore.deletePlaylist(playlist.playlistId)
    _detailStack.value = _detailStack.value.filterNot { it.browseId == playlist.browseId }
}

suspend fun MainViewModel.addToPlaylist(playlist: UserPlaylist, song: Song) {
    if (!playlist.browseId.startsWith(LOCAL_PLAYLIST)) return addSongToPlaylist(playlist, song, this)
    LocalPlaylistStore.addSong(playlist.playlistId, song)
    reloadLocalDetail(playlist.browseId)
}

/** Takes [song] off the playlist [page] shows; an account entry is removed by its set id. */
suspend fun MainViewModel.removeFromPlaylist(page: DetailPage, song: Song) {
    val playlist = page.asUserPlaylist()
    if (!page.browseId.startsWith(LOCAL_PLAYLIST)) {
        song.setVideoId?.let { removeSongFromPlaylist(playlist.playlistId, it, song, page.browseId) }
        return
    }
    LocalPlaylistStore.removeSong(playlist.playlistId, song.videoId)
    reloadLocalDetail(page.browseId)
}
