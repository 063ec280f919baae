// Stand-in for the listen-together server: parties under short codes, member slots held by bearer
// tokens, a health probe, and one websocket per member that relays the host's playback reports to
// the others and keeps everyone's member list current.
package com.dorvavik.florobeat.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.security.SecureRandom
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

private class Member(val id: String, val token: String, val request: JsonObject?, val host: Boolean) {
    val joinedAt = System.currentTimeMillis()
    var lastSeen = joinedAt
    var socket: DefaultWebSocketServerSession? = null

    fun json() = j(
        "memberId" to id, "userId" to request.str("userId"), "displayName" to request.str("displayName"),
        "avatarUrl" to request.str("avatarUrl"), "isHost" to host, "connected" to (socket != null),
        "joinedAtMs" to joinedAt, "lastSeenMs" to lastSeen,
    )
}

private class Party(val code: String) {
    val members = mutableListOf<Member>()
    /** The host's latest playback report, sent to each member as its socket opens. */
    var report: JsonObject? = null
}

// Every party and member field is read and written under this lock; sends happen outside it.
private val lock = Any()
private val parties = HashMap<String, Party>()
private val random = SecureRandom()
private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

private class Rejected(val status: HttpStatusCode, val code: String, override val message: String) : Exception(message)

fun Route.listenTogether() {
    get("/healthz") { call.respondText("ok") }
    post("/api/parties") {
        val code = synchronized(lock) {
            generateSequence { (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("") }
                .first { it !in parties }.also { parties[it] = Party(it) }
        }
        answer(call) { enter(code, call, host = true) }
    }
    post("/api/parties/{code}/join") { answer(call) { enter(call.parameters["code"].orEmpty(), call, host = false) } }
    post("/api/parties/{code}/leave") {
        answer(call) {
            val (party, member) = slot(call.parameters["code"].orEmpty(), call.request.headers["Authorization"])
            leave(party, member)
            j("left" to true)
        }
    }
    webSocket("/api/parties/{code}/socket") {
        val found = runCatching { slot(call.parameters["code"].orEmpty(), call.request.headers["Authorization"]) }.getOrNull()
        if (found == null) {
            // The party ended or the slot was given up while this device was away.
            send(j("type" to "ended").toString())
            close()
            return@webSocket
        }
        val (party, me) = found
        val report = synchronized(lock) { me.socket = this; party.report }
        broadcastMembers(party)
        report?.let { send(it.toString()) }
        try {
            for (frame in incoming) {
                val msg = runCatching { Json.parseToJsonElement((frame as Frame.Text).readText()) as JsonObject }.getOrNull() ?: continue
                synchronized(lock) { me.lastSeen = System.currentTimeMillis() }
                when (msg.str("type")) {
                    "ping" -> send(j("type" to "pong", "t" to msg["t"], "serverMs" to System.currentTimeMillis()).toString())
                    // Only the host's reports count; they go to everyone else.
                    "state" -> if (me.host) {
                        val others = synchronized(lock) { party.report = msg; party.members.filter { it !== me }.mapNotNull { it.socket } }
                        others.forEach { runCatching { it.send(msg.toString()) } }
                    }
                }
            }
        } finally {
            val dropped = synchronized(lock) { (me.socket === this).also { if (it) me.socket = null } }
            if (dropped) broadcastMembers(party)
        }
    }
}

private suspend fun answer(call: ApplicationCall, block: suspend () -> JsonObject) {
    val (status, body) = try {
        HttpStatusCode.OK to block()
    } catch (e: Rejected) {
        e.status to j("error" to e.code, "message" to e.message)
    }
    call.respondText(body.toString(), ContentType.Application.Json, status)
}

private suspend fun enter(code: String, call: ApplicationCall, host: Boolean): JsonObject {
    val request = runCatching { Json.parseToJsonElement(call.receiveText()) as JsonObject }.getOrNull()
    if (request.str("userId").isNullOrBlank() || request.str("deviceId").isNullOrBlank()) {
        throw Rejected(HttpStatusCode.BadRequest, "bad_request", "userId and deviceId are required")
    }
    val member = Member(UUID.randomUUID().toString(), UUID.randomUUID().toString(), request, host)
    val (party, members) = synchronized(lock) {
        val party = parties[code.uppercase()] ?: throw Rejected(HttpStatusCode.NotFound, "not_found", "No party has the code $code")
        party.members += member
        party to party.members.map { it.json() }
    }
    broadcastMembers(party)
    return j("code" to party.code, "token" to member.token, "memberId" to member.id, "members" to members)
}

private fun slot(code: String, authorization: String?): Pair<Party, Member> = synchronized(lock) {
    val token = authorization?.removePrefix("Bearer ")
    val party = parties[code.uppercase()] ?: throw Rejected(HttpStatusCode.NotFound, "not_found", "No party has the code $code")
    val member = party.members.firstOrNull { it.token == token }
        ?: throw Rejected(HttpStatusCode.Unauthorized, "unauthorized", "That token holds no slot in this party")
    party to member
}

// A member's leaving frees its slot; the host's ends the party for everyone.
private suspend fun leave(party: Party, member: Member) {
    val ended = synchronized(lock) {
        party.members -= member
        if (member.host) parties.remove(party.code)
        member.host
    }
    member.socket?.close()
    if (!ended) return broadcastMembers(party)
    val sockets = synchronized(lock) { party.members.mapNotNull { it.socket } }
    sockets.forEach { runCatching { it.send(j("type" to "ended").toString()); it.close() } }
}

private suspend fun broadcastMembers(party: Party) {
    val (sockets, frame) = synchronized(lock) {
        party.members.mapNotNull { it.socket } to j("type" to "members", "members" to party.members.map { it.json() })
    }
    sockets.forEach { runCatching { it.send(frame.toString()) } }
}
