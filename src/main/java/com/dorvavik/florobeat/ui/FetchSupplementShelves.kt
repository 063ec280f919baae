package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.HomeShelf

/** Load the home-feed supplement shelves for [browseId]. A failed page yields an empty
 *  list rather than rethrowing. */
internal suspend fun fetchSupplementShelves(browseId: String): List<HomeShelf> =
    YtMusicRepository.homeSupplement(browseId).getOrElse { emptyList() }
