/*
 * Turns a tap on a library category chip into navigation by branching on the chip's target string.
 * Fixed local targets build a ShelfItem with a "local:" id and pass it to onShelfItemClick.
 * Playlists, albums and artists instead look up a shelf by title in the loaded LibraryPage and
 * pass it to onShowAll. Shelf lookups read state only when it is UiState.Success. A target
 * matching no branch does nothing.
 */
package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.LibraryPage
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.data.model.UiState

/**
 * State and localShelfItems are the values given at construction, so a click uses whatever this
 * instance captured, not later updates.
 */
internal class LibraryChipClick(
    private val chip: LibraryCategoryChip,
    private val onShelfItemClick: (ShelfItem) -> Unit,
    private val state: UiState<LibraryPage>,
    private val localShelfItems: List<ShelfItem>,
    private val onShowAll: (HomeShelf) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        when (this.chip.target) {
            "liked" -> {
                // The target "liked" becomes the id "local:liked", while the other two local
                // branches reuse their target string as the id.
                val shelfItem = ShelfItem("Liked Music", "", null, null, "local:liked")
                onShelfItemClick(shelfItem)
            }

            "local:downloads" -> {
                val shelfItem = ShelfItem("Downloads", "", null, null, "local:downloads")
                onShelfItemClick(shelfItem)
            }

            "local:all" -> {
                val shelfItem = ShelfItem("Local Music", "", null, null, "local:all")
                onShelfItemClick(shelfItem)
            }

            "playlists" -> {
                // Any state other than Success gives null here, so the playlist list below falls
                // back to the local items alone.
                val shelves = (state as? UiState.Success<LibraryPage>)?.data?.shelves
                val playlistsShelf = shelves?.firstOrNull(object : Function1<HomeShelf, Boolean> {
                    override fun invoke(it: HomeShelf): Boolean {
                        // The title match ignores case, and only the first matching shelf is used.
                        return it.title.equals("Playlists", ignoreCase = true)
                    }
                })
                val itemsFrom = playlistsShelf?.items ?: emptyList()
                // Local playlists come first; remote ones with an already seen browse id are dropped
                val playlistItems = (this.localShelfItems + itemsFrom).distinctBy(
                    object : Function1<ShelfItem, String?> {
                        override fun invoke(it: ShelfItem): String? {
                            // A null browse id counts as a key too, so among items without one
                            // only the first is kept.
                            return it.browseId
                        }
                    }
                )
                // A new shelf is always built here, so onShowAll runs even when both lists are
                // empty.
                this.onShowAll.invoke(
                    HomeShelf(
                        title = "Playlists",
                        items = playlistItems
                    )
                )
            }

            "albums" -> {
                val albumsShelf =
                    ((this.state as? UiState.Success<LibraryPage>)?.data?.shelves)?.firstOrNull(object :
                        Function1<HomeShelf, Boolean> {
                        override fun invoke(it: HomeShelf): Boolean {
                            return it.title.equals("Albums", ignoreCase = true)
                        }
                    })
                // Unlike playlists, the click does nothing when no "Albums" shelf exists or the
                // state is not Success.
                if (albumsShelf != null) {
                    this.onShowAll.invoke(albumsShelf)
                }
            }

            "artists" -> {
                val artistsShelf =
                    ((this.state as? UiState.Success<LibraryPage>)?.data?.shelves)?.firstOrNull(object :
                        Function1<HomeShelf, Boolean> {
                        override fun invoke(it: HomeShelf): Boolean {
                            return it.title.equals("Artists", ignoreCase = true)
                        }
                    })
                // As with albums, a missing "Artists" shelf or a non-Success state drops the
                // click.
                if (artistsShelf != null) {
                    this.onShowAll.invoke(artistsShelf)
                }
            }
        }
    }
}
