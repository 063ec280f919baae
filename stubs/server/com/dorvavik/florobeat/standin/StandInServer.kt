// The stand-in server: one in-process HTTP (and websocket) server on 127.0.0.1 that stands in for
// every outside service the app reaches. start() runs it once and points each service's
// florobeat.endpoint.<name> system property at it, at each call; the tests and the launcher call it first.
package com.dorvavik.florobeat.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.net.ServerSocket
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object StandInServer {
    /** The services whose base URL the app reads from florobeat.endpoint.<name>. */
    private val SERVICES =
        listOf("innertube", "listenbrainz", "sponsorblock", "musicbrainz", "paxsenix", "lrclib", "genius", "translate", "update", "lastfm")

    @Volatile private var url: String? = null

    /** The catalogue the YouTube Music stand-in answers from, with the account's current state. */
    val catalog: Catalog by lazy { Catalog.load() }

    @Synchronized
    fun start(): String {
        // Each Robolectric sandbox (another graphics mode is one) has its own copy of this object
        // and server, so every call points the endpoints back at the caller's.
        val base = url ?: serve()
        SERVICES.forEach { System.setProperty("florobeat.endpoint.$it", base) }
        System.setProperty("florobeat.lastfm.api_key", ScrobbleStandIn.LASTFM_API_KEY)
        System.setProperty("florobeat.lastfm.secret", ScrobbleStandIn.LASTFM_SECRET)
        url = base
        return base
    }

    private fun serve(): String {
        val port = ServerSocket(0).use { it.localPort }
        val base = "http://127.0.0.1:$port"
        val innerTube = InnerTubeStandIn(catalog, base)
        val media = MediaStandIn(catalog)
        embeddedServer(CIO, host = "127.0.0.1", port = port) {
            install(WebSockets)
            routing {
                post("/youtubei/v1/{path...}") {
                    val endpoint = call.parameters.getAll("path").orEmpty().joinToString("/")
                    val query = call.request.queryParameters.entries().associate { it.key to it.value.first() }
                    val body = runCatching { Json.parseToJsonElement(call.receiveText()) as JsonObject }.getOrElse { j() }
                    val h = call.request.headers
                    val reply = try {
                        HttpStatusCode.OK to innerTube.handle(endpoint, query, body, innerTube.signedIn(h["Cookie"], h["Authorization"], h["Origin"]))
                    } catch (e: Refused) {
                        HttpStatusCode.fromValue(e.code) to j("error" to j("code" to e.code, "message" to e.message))
                    }
                    call.respondText(reply.second.toString(), ContentType.Application.Json, reply.first)
                }
                get("/videoplayback") { media.serve(call) }
                get("/thumb/{id}") { media.thumbnail(call) }
                scrobbleStandIns(catalog)
                musicBrainz(catalog)
                listenTogether()
                lyricsStandIn(catalog, base)
                addonStandIn(catalog)
                updateFeed(base)
            }
        }.start(wait = false)
        return base
    }
}
