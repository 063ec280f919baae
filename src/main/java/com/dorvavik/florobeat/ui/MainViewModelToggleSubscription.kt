package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.model.SubscriptionState

/**
 * Subscribes to or unsubscribes from the channel; on failure the page's subscribed flag is reverted.
 */
internal suspend fun MainViewModel.applySubscriptionToggle(
    current: SubscriptionState,
    target: Boolean,
    browseId: String,
) {
    // Subscriptions also mark the library stale; failure restores current.subscribed, the value
    // from before this toggle.
    YtMusicRepository.setSubscribed(current.channelId, target).fold(
        onSuccess = { libraryStale = true },
        onFailure = { setSubscribedOnPage(browseId, current.subscribed) }, // rollback
    )
}
