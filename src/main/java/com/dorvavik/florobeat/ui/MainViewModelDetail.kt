package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.DetailPage
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.UiState

/** Songs without artwork of their own show the page's. */
internal fun List<Song>.withArtwork(thumb: String?): List<Song> =
    if (thumb == null) this else map { if (it.thumbnailUrl == null) it.copy(thumbnailUrl = thumb) else it }

/** Appends the page's later songs, a page at a time, while it stays open. */
internal suspend fun MainViewModel.fillIn(browseId: String, token: String, thumb: String?) {
    var next: String? = token
    while (next != null) {
        val more = YtMusicRepository.moreSongs(next).getOrNull() ?: return
        var open = false
        _detailStack.value = _detailStack.value.map { d ->
            val songs = (d.songs as? UiState.Success)?.data
            if (d.browseId != browseId || songs == null) d
            else d.copy(songs = UiState.Success(songs + more.songs.withArtwork(thumb))).also { open = true }
        }
        if (!open) return
        next = more.continuation
    }
}

/** Loads an open page of the device's again (local music, a local playlist) after it changed. */
internal suspend fun MainViewModel.reloadLocalDetail(browseId: String) {
    val page = _detailStack.value.lastOrNull { it.browseId == browseId } ?: return
    _detailStack.value = _detailStack.value.map { if (it.browseId == browseId) it.copy(songs = UiState.Loading) else it }
    openDetailPage(browseId, page.type, page.thumbnailUrl, page.title, page.subtitle)
}

/** Shows a song just added to a playlist at the end of its open page. */
internal fun MainViewModel.appendToOpenPlaylist(browseId: String, song: Song, setVideoId: String?) {
    _detailStack.value = _detailStack.value.map { d ->
        if (d.browseId != browseId || d.songs is UiState.Loading) d
        // An empty playlist's page says so as an error; its first song replaces that.
        else d.copy(songs = UiState.Success((d.songs as? UiState.Success)?.data.orEmpty() + song.copy(setVideoId = setVideoId)))
    }
}

internal fun MainViewModel.setPlaylistOwned(browseId: String, owned: Boolean) {
    _ownedPlaylists.value = if (owned) _ownedPlaylists.value + browseId else _ownedPlaylists.value - browseId
}

internal fun MainViewModel.setSavedOnPage(browseId: String, saved: Boolean) {
    _detailStack.value = _detailStack.value.map { if (it.browseId == browseId) it.copy(library = it.library?.copy(saved = saved)) else it }
}

internal fun MainViewModel.setSubscribedOnPage(browseId: String, subscribed: Boolean) {
    _detailStack.value = _detailStack.value.map {
        if (it.browseId == browseId) it.copy(subscription = it.subscription?.copy(subscribed = subscribed)) else it
    }
}

/** Saves the page's album or playlist to the library, or removes it; the page shows it at once. */
suspend fun MainViewModel.toggleSaved(page: DetailPage) {
    val current = page.library ?: return
    setSavedOnPage(page.browseId, !current.saved)
    applyLibraryToggle(current, !current.saved, page.browseId)
}

suspend fun MainViewModel.toggleSubscribed(page: DetailPage) {
    val current = page.subscription ?: return
    setSubscribedOnPage(page.browseId, !current.subscribed)
    applySubscriptionToggle(current, !current.subscribed, page.browseId)
}
