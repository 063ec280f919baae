package com.dorvavik.florobeat.data

import android.util.Log

/** App-wide diagnostics that belong to no single track; logcat only. */
object DebugLog {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun w(tag: String, message: String, error: Throwable? = null) {
        Log.w(tag, message, error)
    }
}
