/*
 * Publishes server health: OFFLINE at once when no base URL is set, otherwise CHECKING during a
 * GET to /healthz, then ONLINE or OFFLINE with the elapsed milliseconds.
 */
package com.dorvavik.florobeat.data.listentogether

import com.dorvavik.florobeat.data.DebugLog
import com.dorvavik.florobeat.data.listentogether.ListenTogether.Health
import com.dorvavik.florobeat.data.listentogether.ListenTogether.ServerStatus
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.http.isSuccess

// Probes the server's health endpoint and publishes its status with the round-trip time.
internal suspend fun ListenTogether.refreshServerHealth() {
    val base = httpBase()
    if (base.isBlank()) {
        _serverStatus.value = ServerStatus(Health.OFFLINE)
        return
    }
    _serverStatus.value = ServerStatus(Health.CHECKING)
    val start = ServerClock.localNowMs()
    val ok =
        runCatching {
            http.get("$base/healthz") { timeout { requestTimeoutMillis = 45_000 } }.status.isSuccess()
        }.getOrElse {
            DebugLog.w("ListenTogether", "health check failed: ${redact(it.message)}")
            false
        }
    // Latency is recorded on failure too; a start of 1000 and an end of 1250 give 250.
    _serverStatus.value =
        ServerStatus(if (ok) Health.ONLINE else Health.OFFLINE, ServerClock.localNowMs() - start)
}
