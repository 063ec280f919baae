package com.dorvavik.florobeat.download

import android.content.Context
import com.dorvavik.florobeat.data.DebugLog
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings

/**
 * Decide *what* gets downloaded for [track] before any bytes move.
 *
 * When a lossless quality is selected and a lossless file for the track is already on
 * disk, returns it as the existing URI with no route. Otherwise resolves the
 * [Downloads.Route] for the current quality.
 */
suspend fun prepareDownload(track: Song, context: Context): Downloads.Prepared {
    // Read once so the lossless check and the route both use the same setting.
    val quality = AppSettings.downloadQuality.value
    if (quality.keepsLossless) {
        // Stops at the first extension, in LOSSLESS_EXTENSIONS order, that already has a file; no
        // route is resolved then.
        for (candidate in Downloads.LOSSLESS_EXTENSIONS) {
            val name = DownloadStore.fileNameFor(track, candidate)
            val existing = DownloadStore.existing(context, name)
            if (existing != null) {
                // A null route with an existing URI means no bytes need to be fetched.
                return Downloads.Prepared(track.videoId, track, null, existing)
            }
        }
    }
    val route = Downloads.routeFor(track, quality)
    DebugLog.d(
        "FloroBeat",
        "downloading ${track.videoId} as .${route.extension} (${route.describe}, ${quality.label})",
    )
    return Downloads.Prepared(track.videoId, track, route, null)
}
