/*
 * Loads the core home feed, returning the repository's Result unchanged to callers.
 */
package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.HomeFeed

internal suspend fun fetchCoreHome(): Result<HomeFeed> = YtMusicRepository.home()
