/*
 * Registers the app's three notification channels; other code posts under these id constants, such
 * as DownloadSession on the downloads channel.
 */
package com.dorvavik.florobeat.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.dorvavik.florobeat.R

/** The app's notification channels: the player, download progress, and pushed update news. */
object FloroBeatNotificationManager {
    const val PLAYBACK_CHANNEL_ID = "playback"
    const val DOWNLOADS_CHANNEL_ID = "downloads"
    const val UPDATES_CHANNEL_ID = "updates"

    /**
     * Android leaves an existing channel's importance and the user's choices as they are, updating
     * only its name and description, so calling this at each start-up is harmless.
     */
    fun createNotificationChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Progress and playback must not buzz; pushed news may.
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(PLAYBACK_CHANNEL_ID, context.getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(DOWNLOADS_CHANNEL_ID, context.getString(R.string.download_channel_name), NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(UPDATES_CHANNEL_ID, context.getString(R.string.updates_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = context.getString(R.string.updates_channel_description) },
            ),
        )
    }
}
