package com.dorvavik.florobeat.data.listentogether

import com.dorvavik.florobeat.data.DebugLog
import io.ktor.client.request.header
import io.ktor.client.request.post

// Asks the server to free a party slot still held by an old token; failures are only logged.
internal suspend fun ListenTogether.releaseStaleSlot(
    code: String,
    held: String,
) {
    runCatching {
        // Authenticates with the old token passed in, so the server releases the slot that token
        // holds.
        http.post("${httpBase()}/api/parties/$code/leave") { header("Authorization", "Bearer $held") }
    }.onFailure {
        DebugLog.i("ListenTogether", "stale party slot left to the server's grace: ${redact(it.message)}")
    }
}
