/*
 * Every branch below sets the same group of locals: a song result, plus optional header, artist
 * and paging details that only the YouTube Music branches fill. A single pass over the detail
 * stack then copies these locals into the matching entry that is still loading. Only after that
 * pass does a continuation token, if one was found, start further loading through fillIn. Because
 * of this order, fillIn runs against an entry that already holds the first batch of songs.
 */
package com.dorvavik.florobeat.ui

import android.app.Application
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.LikedSongsStore
import com.dorvavik.florobeat.data.LocalMediaRepository
import com.dorvavik.florobeat.data.LocalPlaylistStore
import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.BrowseType
import com.dorvavik.florobeat.data.model.LibraryState
import com.dorvavik.florobeat.data.model.PageSection
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.SubscriptionState
import com.dorvavik.florobeat.data.model.UiState
import com.dorvavik.florobeat.download.Downloads

/**
 * Loads the songs and header details of a freshly opened detail page, picking the source by the kind
 * of page (downloads, local music, local playlists, liked songs, artists or any other YouTube Music
 * browse page), and fills them into the matching still-loading entry of the detail stack.
 */
internal suspend fun MainViewModel.openDetailPage(browseId: String, type: BrowseType, thumb: String?, title: String, subtitle: String) {
        // Kotlin requires every branch to assign res exactly once. The header variables stay null
        // to mean "keep what the stack entry already shows".
        val res: UiState<List<Song>>
        var resolvedThumb: String? = null
        var resolvedTitle: String? = null
        var resolvedSubtitle: String? = null
        var ytmDescription: String? = null
        var ytmSubscribers: String? = null
        var ytmMonthly: String? = null
        var ytmSubscription: SubscriptionState? = null
        var contToken: String? = null
        var suggested: List<Song> = emptyList()
        var libraryActions: LibraryState? = null
        var sections: List<PageSection> = emptyList()
        // A download record id is checked first, so it takes precedence over every literal id and
        // prefix test below.
        if (Downloads.recordIdOf(browseId) != null) {
            val songs = downloadedPlaylist(browseId)
            res = if (songs.isEmpty()) UiState.Error(text(R.string.downloaded_playlist_empty)) else UiState.Success(songs)
        } else if (browseId == "local:downloads") {
            val songs = Downloads.getDownloadedSongs(getApplication<Application>())
            res = if (songs.isEmpty()) UiState.Error("No downloaded tracks") else UiState.Success(songs)
        } else if (browseId == "local:all") {
            val app = getApplication<Application>()
            res = if (!LocalMediaRepository.hasStoragePermission(app)) {
                UiState.Error(text(R.string.storage_required_read))
            } else {
                val songs = LocalMediaRepository.getLocalMusic(app)
                if (songs.isEmpty()) UiState.Error(text(R.string.no_local_audio_found)) else UiState.Success(songs)
            }
        } else if (browseId.startsWith(LOCAL_PLAYLIST)) {
            val id = browseId.removePrefix(LOCAL_PLAYLIST)
            val pl = LocalPlaylistStore.getPlaylist(id)
            res = when {
                pl == null -> UiState.Error(text(R.string.no_tracks_here))
                else -> pl.songs.map { it.toSong() }.let {
                    if (it.isEmpty()) UiState.Error(text(R.string.no_tracks_here)) else UiState.Success(it)
                }
            }
        } else if (browseId == "LM" ||
            browseId == "VLLM" ||
            browseId == "local:liked"
        ) {
            // Signed-out users see only the locally stored liked songs, and no network request is
            // made.
            if (!_signedIn.value) {
                val songs = LikedSongsStore.getSongs()
                res = if (songs.isEmpty()) UiState.Error(text(R.string.no_tracks_here)) else UiState.Success(songs)
            } else {
                // The request always uses "VLLM", whichever of the three liked ids was opened. The
                // stack update and setPlaylistOwned still key on the original browseId.
                val l = YtMusicRepository.browseSongs("VLLM")
                val ex = l.exceptionOrNull()
                res = if (ex == null) {
                    val p = l.getOrThrow()
                    p.owned?.let { setPlaylistOwned(browseId, it) }
                    // Unlike the general branch, the header subtitle is never used here. Only a
                    // blank title or a missing thumbnail is filled in.
                    p.header?.let { if (title.isBlank()) resolvedTitle = it.title; if (thumb == null) resolvedThumb = it.thumbnailUrl }
                    ytmDescription = p.description
                    // An empty account list falls back to the local store. In that case no
                    // continuation, suggestions or library actions are kept, so fillIn never runs.
                    if (p.songs.isEmpty()) {
                        val songs = LikedSongsStore.getSongs()
                        if (songs.isEmpty()) UiState.Error(text(R.string.no_tracks_here)) else UiState.Success(songs)
                    } else {
                        contToken = p.continuation
                        suggested = p.suggested.withArtwork(thumb ?: resolvedThumb)
                        libraryActions = p.library
                        // Each fetched song is also added to LikedSongsStore, so the signed-out
                        // path and the fallback above can later show it.
                        p.songs.forEach { LikedSongsStore.add(it) }
                        UiState.Success(p.songs.withArtwork(thumb ?: resolvedThumb))
                    }
                } else {
                    // Fall back to the locally kept liked songs when the account's list can't be loaded.
                    val songs = LikedSongsStore.getSongs()
                    if (songs.isEmpty()) UiState.Error(text(R.string.no_tracks_here)) else UiState.Success(songs)
                }
            }
        } else {
            if (type == BrowseType.ARTIST) {
                val r = YtMusicRepository.artistPage(browseId)
                val f = r.exceptionOrNull()
                if (f == null) {
                    val p = r.getOrThrow()
                    // Artist pages overwrite the title and thumbnail unconditionally. The song
                    // artwork still prefers the caller's thumb, because of thumb ?: resolvedThumb.
                    resolvedThumb = p.thumbnailUrl
                    resolvedTitle = p.name
                    ytmDescription = p.description
                    ytmSubscribers = p.subscriberCountText
                    ytmMonthly = p.monthlyListenerCount
                    ytmSubscription = p.subscription
                    sections = p.sections
                    // The artist branch never sets contToken, so artist pages are not continued.
                    res = if (p.songs.isEmpty()) UiState.Error(text(R.string.no_tracks_here)) else UiState.Success(p.songs.withArtwork(thumb ?: resolvedThumb))
                } else res = UiState.Error(friendly(f))
            } else {
                val r = YtMusicRepository.browseSongs(browseId)
                val f = r.exceptionOrNull()
                if (f == null) {
                    val p = r.getOrThrow()
                    // Ownership is recorded only when the response reports it; a null owned value
                    // leaves any earlier setting untouched.
                    p.owned?.let { setPlaylistOwned(browseId, it) }
                    p.header?.let {
                        // Header values only fill in what the caller left blank, except that an
                        // album's own non-blank subtitle always wins.
                        if (title.isBlank()) resolvedTitle = it.title
                        // For example, an album opened with subtitle "Artist A" and a header
                        // subtitle of "Album • Artist B" shows "Album • Artist B". A playlist
                        // opened with the same subtitle keeps "Artist A".
                        if (type == BrowseType.ALBUM && it.subtitle.isNotBlank()) resolvedSubtitle = it.subtitle
                        else if (subtitle.isBlank()) resolvedSubtitle = it.subtitle
                        if (thumb == null) resolvedThumb = it.thumbnailUrl
                    }
                    ytmDescription = p.description
                    // contToken, suggestions and library actions are kept only when the first page
                    // has songs. An empty page ends in an error with no follow-up loading.
                    res = if (p.songs.isEmpty()) UiState.Error(text(R.string.no_tracks_here)) else {
                        contToken = p.continuation
                        suggested = p.suggested.withArtwork(thumb ?: resolvedThumb)
                        libraryActions = p.library
                        UiState.Success(p.songs.withArtwork(thumb ?: resolvedThumb))
                    }
                } else res = UiState.Error(friendly(f))
            }
        }

        // Fill the still-loading stack entry for this page.
        _detailStack.value = _detailStack.value.map { d ->
            if (d.browseId == browseId && d.songs is UiState.Loading) {
                // Only an entry with this browseId that is still Loading is replaced. If the page
                // was closed meanwhile, or its entry was already filled, the result is dropped.
                // Description, subscriber, listener and subscription fields are always
                // overwritten, and become null for local sources. Title, subtitle and thumbnail
                // fall back to the entry's current values.
                d.copy(songs = res,
                    thumbnailUrl = resolvedThumb ?: d.thumbnailUrl,
                    title = resolvedTitle ?: d.title,
                    subtitle = resolvedSubtitle ?: d.subtitle,
                    description = ytmDescription,
                    subscriberCountText = ytmSubscribers,
                    monthlyListeners = ytmMonthly,
                    subscription = ytmSubscription,
                    sections = sections,
                    suggested = suggested,
                    library = libraryActions)
            } else d
        }
        // Continue loading the page from its continuation token.
        contToken?.let { fillIn(browseId, it, thumb ?: resolvedThumb) }
    }
