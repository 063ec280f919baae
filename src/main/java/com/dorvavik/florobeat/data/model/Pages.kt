package com.dorvavik.florobeat.data.model

/** A search row: the top result, a track, or a page to open. */
sealed interface SearchResult {
    data class TopTrack(val song: Song) : SearchResult
    data class Track(val song: Song) : SearchResult
    data class Browse(val item: BrowseItem) : SearchResult
}

/** A page to open: what [DetailPage] is built from. */
data class BrowseItem(
    val browseId: String,
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String?,
    val type: BrowseType,
)

/** A playlist of the user's, on the account or on the device. */
data class UserPlaylist(
    val playlistId: String,
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String?,
    /** The page that opens it; an account playlist's is its id behind "VL". */
    val browseId: String = "VL$playlistId",
)

/** Whether a playlist or album is saved in the library; toggled on its page. */
data class LibraryState(val playlistId: String, val saved: Boolean)

/** Whether the user follows an artist's channel; toggled on its page. */
data class SubscriptionState(val channelId: String, val subscribed: Boolean)

/** A shelf of an artist page (albums, singles, similar artists, ...). */
data class PageSection(val title: String, val items: List<ShelfItem>)

/**
 * One entry of the detail stack. It opens with what the caller knew ([songs] loading) and is
 * filled in once the page has loaded.
 */
data class DetailPage(
    val browseId: String,
    val type: BrowseType,
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String?,
    val songs: UiState<List<Song>> = UiState.Loading,
    val description: String? = null,
    val subscriberCountText: String? = null,
    val monthlyListeners: String? = null,
    val subscription: SubscriptionState? = null,
    val sections: List<PageSection> = emptyList(),
    val suggested: List<Song> = emptyList(),
    val library: LibraryState? = null,
)
