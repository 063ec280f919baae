/*
 * Serves HTTP requests made from script code: arguments are read by position, the URL is resolved
 * against fetchBase and requested through QuickJsExecutor, and status and body return as one JSON
 * string.
 */
package com.dorvavik.florobeat.data.sources.module

import com.dokar.quickjs.binding.AsyncFunctionBinding
import com.dorvavik.florobeat.data.TrackLog
import org.json.JSONObject

/**
 * Async binding: fetch(url, method, ...) → JSON string with status, ok and body.
 */
class FetchBinding(private val fetchBase: String) : AsyncFunctionBinding<String> {
    override suspend fun invoke(args: Array<Any?>): String {
        val url = args[0]?.toString() ?: throw IllegalArgumentException("fetch requires a URL")
        // Arguments are read by position, so fewer than four entries makes indexing throw; a null
        // method becomes GET and a null body "{}".
        val method = args[1]?.toString() ?: "GET"
        val bodyStr = args[2]?.toString() ?: "{}"
        val headersStr = args[3]?.toString()
        val fullUrl = QuickJsExecutor.resolveUrl(url, fetchBase)
        TrackLog.d("FloroBeat", "  → fetch $method ${redactModuleUrl(fullUrl)}")
        val (status, body) = QuickJsExecutor.fetchUrlSync(fullUrl, method, bodyStr, headersStr)
        TrackLog.d("FloroBeat", "    HTTP $status (${body.length} bytes)")
        return JSONObject().apply {
            put("status", status)
            // Only 2xx counts as ok, so 204 gives true and 304 gives false.
            put("ok", status in 200..299)
            put("body", body)
        }.toString()
    }
}
