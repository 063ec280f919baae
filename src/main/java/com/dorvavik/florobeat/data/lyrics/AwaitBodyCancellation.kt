/*
 * Cancellation handler that cancels the OkHttp call, whatever the cause.
 */
package com.dorvavik.florobeat.data.lyrics

import okhttp3.Call

internal class AwaitBodyCancellation(private val call: Call) : (Throwable?) -> Unit {
    override operator fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
