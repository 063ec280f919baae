package com.dorvavik.florobeat.data.listentogether

import com.dorvavik.florobeat.data.listentogether.ListenTogether.Connection
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Runs an open socket: marks the connection live, starts the ping and report loops
// and hands every text frame to onFrame until the incoming channel closes.
internal suspend fun ListenTogether.runSocketLoop(
    session: DefaultClientWebSocketSession,
    backoffMs: Ref.LongRef,
) {
    this.session = session
    // Reset once connected, so the next reconnect waits 1 s again rather than the grown delay.
    backoffMs.element = 1_000L
    _state.update { it.copy(connection = Connection.LIVE) }
    // Launched in the session's scope, so both loops stop with the socket.
    session.launch { pingLoop(session) }
    session.launch { reportLoop(session) }
    for (frame in session.incoming) {
        if (frame is Frame.Text) onFrame(frame.readText())
    }
}
