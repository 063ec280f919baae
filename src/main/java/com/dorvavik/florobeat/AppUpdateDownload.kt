/*
 * Suspends while AppUpdateChecker downloads the update APK using this context.
 */
package com.dorvavik.florobeat

import android.content.Context
import com.dorvavik.florobeat.data.AppUpdateChecker

suspend fun downloadAppUpdate(context: Context) {
    AppUpdateChecker.downloadApk(context)
}
