package com.dorvavik.florobeat.download

/** Where a download in flight stands; a finished one leaves the active map for the saved one. */
sealed interface DownloadState {
    /** Waiting for the downloads ahead of it. */
    data object Queued : DownloadState

    /** Moving bytes; [fraction] is 0 until the size is known. */
    data class Running(val fraction: Float) : DownloadState

    /** Stopped with [reason], shown on the song until dismissed or retried. */
    data class Failed(val reason: String) : DownloadState
}
