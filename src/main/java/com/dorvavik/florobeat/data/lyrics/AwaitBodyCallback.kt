/*
 * Bridges an asynchronous OkHttp call to a suspended coroutine: a successful response resumes it
 * with the body text, while an error status, a missing body or a transport failure resumes it with
 * an IOException.
 */
package com.dorvavik.florobeat.data.lyrics

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class AwaitBodyCallback(private val continuation: CancellableContinuation<String>) : Callback {
    override fun onResponse(call: Call, response: Response) {
        response.use {
            val body = if (response.isSuccessful) response.body?.string() else null
            // The body is read and the response closed even if the coroutine was cancelled
            // meanwhile, and only the resume is skipped.
            if (!continuation.isActive) return
            if (body != null) continuation.resume(body)
            else continuation.resumeWithException(IOException("Translation HTTP ${response.code}"))
        }
    }

    override fun onFailure(call: Call, error: IOException) {
        if (continuation.isActive) continuation.resumeWithException(error)
    }
}
