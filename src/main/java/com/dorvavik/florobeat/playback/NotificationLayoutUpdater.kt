/*
 * Refreshes the session's custom layout from notificationButtons and does nothing when
 * mediaSession is null.
 */
package com.dorvavik.florobeat.playback

internal class NotificationLayoutUpdater(private val service: PlaybackService) {
    suspend operator fun invoke(enabled: Boolean) {
        service.mediaSession?.setCustomLayout(service.notificationButtons())
    }
}
