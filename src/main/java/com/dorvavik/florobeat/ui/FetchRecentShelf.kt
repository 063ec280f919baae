/*
 * Fetches the recently played home shelf, turning a failed Result into null.
 */
package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.HomeShelf

internal suspend fun fetchRecentShelf(): HomeShelf? =
    YtMusicRepository.homeRecentlyPlayed().getOrNull()
