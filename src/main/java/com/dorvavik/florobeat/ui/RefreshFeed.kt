package com.dorvavik.florobeat.ui

/** Re-fetch one feed's data, then clear its refreshing flag. */
internal suspend fun MainViewModel.refreshFeed(feed: MainViewModel.Feed, identity: String) {
    when (feed) {
        MainViewModel.Feed.HOME -> refreshHome(identity)
        MainViewModel.Feed.EXPLORE -> fetchExplore()
        MainViewModel.Feed.LIBRARY -> fetchLibrary(identity)
    }
    // Cleared only after the fetch returns; if it throws, the feed stays marked refreshing.
    _refreshing.value -= feed
}
