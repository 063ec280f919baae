/*
 * Answers a library search with one page of items. Songs and browse items come from the per-query
 * caches, or are fetched once with searchAll and stored. Songs are also put in songCache so later
 * item lookups can resolve them by id.
 */
package com.dorvavik.florobeat.playback

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import com.google.common.collect.ImmutableList

/**
 * Builds the paged search result for the media library callback's onGetSearchResult.
 */
internal suspend fun PlaybackService.searchResult(
    query: String,
    page: Int,
    pageSize: Int,
    params: MediaLibraryService.LibraryParams?
): LibraryResult<ImmutableList<MediaItem>> {
    val cachedSongs = searchResults[query]
    val cachedItems = searchBrowseResults[query]

    // A hit in either cache counts as cached. The missing half becomes empty instead of causing a
    // fetch.
    val (songs, browseItems) = if (cachedSongs != null || cachedItems != null) {
        Pair(cachedSongs ?: emptyList(), cachedItems ?: emptyList())
    } else {
        val (fetchedSongs, fetchedItems) = searchAll(query)
        // Stored so that later pages of the same query skip the fetch.
        storeSearchResults(query, fetchedSongs, fetchedItems)
        Pair(fetchedSongs, fetchedItems)
    }

    for (song in songs) {
        // A later song with the same videoId overwrites an earlier one.
        songCache[song.videoId] = song
    }

    val songItems = songs.map { it.toMediaItem() }
    val browseGridItems = browseItems.map { browseItemToGridItem(it) }

    // Songs come first, then browse items, and paging slices this combined list.
    val allMediaItems = songItems + browseGridItems
    return LibraryResult.ofItemList(
        ImmutableList.copyOf(paginate(allMediaItems, page, pageSize)),
        params
    )
}
