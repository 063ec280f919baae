package com.dorvavik.florobeat.data.update

/** What an update check found; the About rows show it. */
sealed interface UpdateCheckResult {
    /** No check has run yet. */
    data object NotChecked : UpdateCheckResult

    /** The feed's latest release is not newer than the installed version. */
    data object UpToDate : UpdateCheckResult

    /** A newer release, with its notes and its APK (the size lets the download be verified). */
    data class Available(val version: String, val notes: String, val apkUrl: String, val apkSize: Long) : UpdateCheckResult

    data class Failed(val message: String) : UpdateCheckResult
}
