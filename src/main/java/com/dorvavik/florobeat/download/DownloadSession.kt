package com.dorvavik.florobeat.download

import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.model.Song
import java.util.concurrent.ConcurrentHashMap

/** The progress notification of each download in flight, titled with its track once known. */
object DownloadSession {
    private const val CHANNEL = "downloads"
    private val titles = ConcurrentHashMap<String, String>()

    fun running(videoId: String, fraction: Float) {
        val context = Downloads.context ?: return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.download_channel_name), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(context.getString(R.string.download_notification_title))
            .setContentText(titles[videoId])
            // Indeterminate until the size is known.
            .setProgress(100, (fraction * 100).toInt(), fraction <= 0f)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // Without the notification permission the system drops it; the download goes on.
        runCatching { manager.notify(videoId.hashCode(), notification) }
    }

    fun retitle(videoId: String, track: Song) {
        titles[videoId] = "${track.title} · ${track.artist}"
        running(videoId, 0f)
    }

    fun done(videoId: String) {
        titles.remove(videoId)
        Downloads.context?.getSystemService(NotificationManager::class.java)?.cancel(videoId.hashCode())
    }
}
