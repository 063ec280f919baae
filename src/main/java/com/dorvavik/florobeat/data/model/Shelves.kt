package com.dorvavik.florobeat.data.model

/**
 * One card of a shelf: a track when [videoId] is set, else a page to open by [browseId]
 * (album, artist, playlist).
 */
data class ShelfItem(
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String?,
    val videoId: String? = null,
    val browseId: String? = null,
    val playlistId: String? = null,
)

/** A titled row of cards, on home, library and artist pages. */
data class HomeShelf(
    val title: String,
    val items: List<ShelfItem>,
    val subtitle: String? = null,
)

/** The home feed's first page; [continuation] loads the next one. */
data class HomeFeed(
    val shelves: List<HomeShelf>,
    val continuation: String? = null,
)

/** The signed-in library, as shelves (Playlists, Albums, Artists, ...). */
data class LibraryPage(val shelves: List<HomeShelf>)

/** A mood or genre on the explore page, opened as a browse page with its params. */
data class MoodGenre(
    val title: String,
    val browseId: String,
    val params: String? = null,
)
