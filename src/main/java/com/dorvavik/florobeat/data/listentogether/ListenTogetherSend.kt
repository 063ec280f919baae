package com.dorvavik.florobeat.data.listentogether

import com.dorvavik.florobeat.data.DebugLog
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import kotlinx.serialization.json.JsonObject

/**
 * Sends one control frame. A send failure never escapes; it is logged
 * with the message redacted.
 */
internal suspend fun sendControl(live: DefaultClientWebSocketSession, frame: JsonObject) {
    // JsonObject.toString gives its JSON encoding, sent as one text frame; the log never includes
    // the frame itself.
    runCatching { live.send(Frame.Text(frame.toString())) }
        .onFailure { DebugLog.w("ListenTogether", "control not sent: ${ListenTogether.redact(it.message)}") }
}
