/*
 * Runs the process-wide ListenTogether client against StandInServer, with the test playing the
 * other device through its own Ktor HttpClient over HTTP and websocket. Setup points AppSettings
 * at the server's base URL, and each test ends with leaveParty so the next one starts outside any
 * party. The tests cover the app hosting and reporting to a member, the app as a member following
 * host reports, the media controller following the host's queue, a wrong code, and server health.
 * Client state is read from ListenTogether.state with a 10-second timeout, so a stalled client
 * fails the test rather than hanging it.
 */
package com.dorvavik.florobeat.data.listentogether

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dorvavik.florobeat.PlaybackHost
import com.dorvavik.florobeat.data.listentogether.ListenTogether.Health
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.standin.StandInServer
import com.dorvavik.florobeat.standin.j
import com.dorvavik.florobeat.standin.str
import com.dorvavik.florobeat.waitUntil
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's client against the stand-in server. ListenTogether is one per process, so the other
 * device in each party is this test, speaking the same HTTP and websocket protocol.
 */
@RunWith(RobolectricTestRunner::class)
class ListenTogetherTest {
    /**
     * Set in setUp from the URL that StandInServer.start returns, and used for both HTTP and
     * websocket addresses.
     */
    private lateinit var base: String
    /**
     * The second device's client. The OkHttp engine with the WebSockets plugin lets the same
     * client post requests and open party sockets.
     */
    private val other = HttpClient(OkHttp) { install(WebSockets) }

    @Before
    fun setUp() {
        base = StandInServer.start()
        // FloroBeatApplication has run ListenTogether.init; a second init here would leave the
        // first health probe cancelled but unjoined, free to overwrite a later status.
        AppSettings.setListenTogetherServer(base)
    }

    @After
    fun tearDown() = runBlocking<Unit> { ListenTogether.leaveParty() }

    /**
     * Waits for the first state that passes the test, the current one included. It throws
     * TimeoutCancellationException after 10 seconds.
     */
    private suspend fun awaitState(test: (ListenTogether.State) -> Boolean) =
        withTimeout(10_000) { ListenTogether.state.first(test) }

    /**
     * Every request carries the same body naming the other device, so create, join and leave all
     * use this helper. The token becomes a Bearer header only when it is given.
     */
    private suspend fun post(path: String, token: String? = null): HttpResponse = other.post("$base/$path") {
        token?.let { header("Authorization", "Bearer $it") }
        setBody(j("userId" to "u-other", "deviceId" to "d-other", "displayName" to "Other").toString())
    }

    private suspend fun HttpResponse.json() = Json.parseToJsonElement(bodyAsText()) as JsonObject

    /** Opens the other device's socket; its text frames go to [frames]. */
    private fun CoroutineScope.openSocket(code: String, token: String, frames: Channel<JsonObject>) =
        CompletableDeferred<DefaultClientWebSocketSession>().also { open ->
            launch(Dispatchers.IO) {
                // The ws address comes from replacing http in the base URL, which also turns https
                // into wss. The deferred completes once the socket is open, so callers can send
                // right away, and the loop forwards only text frames until the socket closes.
                other.webSocket("${base.replace("http", "ws")}/api/parties/$code/socket", { header("Authorization", "Bearer $token") }) {
                    open.complete(this)
                    for (f in incoming) if (f is Frame.Text) frames.send(Json.parseToJsonElement(f.readText()) as JsonObject)
                }
            }
        }

    /** A host's report, as the app's reportLoop sends it. */
    private fun report(seq: Int, index: Int, ids: List<String>, positionMs: Long, playing: Boolean) = Frame.Text(j(
        "type" to "state", "positionMs" to positionMs, "playing" to playing, "atMs" to System.currentTimeMillis(),
        "queue" to j("seq" to seq, "index" to index, "items" to ids.map { j("videoId" to it) }),
    ).toString())

    @Test
    fun hostTrackReachesMemberAndLeavingFreesTheSlot() = runBlocking {
        // createParty makes the app the host. The test then joins over HTTP and connects its
        // socket with the token from the join reply.
        val code = ListenTogether.createParty().getOrThrow()
        assertTrue(ListenTogether.state.value.isHost)
        val joined = post("api/parties/$code/join").json()
        val token = joined.str("token")!!
        val frames = Channel<JsonObject>(Channel.UNLIMITED)
        val socket = openSocket(code, token, frames).await()
        // The host's list shows two connected members only once both sockets are up, so the report
        // below has a listener.
        awaitState { s -> s.members.size == 2 && s.members.all { it.connected } }

        ListenTogether.reportPlayback(listOf(PartyTrack("ktSignal001", "Signal")), 0, 42_000L, playing = true)
        val report = withTimeout(10_000) {
            // Other state frames may come first, so the wait skips frames until one carries the
            // reported 42000 ms position.
            frames.receiveAsFlow().first { it.str("type") == "state" && it.str("positionMs") == "42000" }
        }
        // The queue is decoded with PartyQueue's own serializer, so the track is the item at the
        // reported index, here index 0.
        val queue = Json.decodeFromJsonElement(PartyQueue.serializer(), report["queue"]!!)
        assertEquals("ktSignal001", queue.items[queue.index].videoId)

        // The member leaves: its slot is gone from the host's list, and its token no longer counts.
        assertEquals(200, post("api/parties/$code/leave", token).status.value)
        awaitState { s -> s.members.map { it.memberId } == listOf(s.memberId) }
        // A second leave with the same token is refused with 401, showing the server dropped the
        // token on the first leave.
        assertEquals(401, post("api/parties/$code/leave", token).status.value)
        // The socket loop was launched in runBlocking's scope, and runBlocking waits for its
        // children, so the socket must be cancelled for the test to finish.
        socket.cancel()
    }

    @Test
    fun memberFollowsHostUntilThePartyEnds() = runBlocking {
        // Posting to api/parties without a token creates a party that the test hosts. The reply
        // gives its code and the host token.
        val hosted = post("api/parties").json()
        val (code, token) = hosted.str("code")!! to hosted.str("token")!!
        val host = openSocket(code, token, Channel<JsonObject>(Channel.UNLIMITED)).await()
        host.send(report(1, 0, listOf("mvTideLine1"), 5_000L, playing = false))

        // The code is sent in lowercase, and the join still succeeds.
        ListenTogether.joinParty(code.lowercase()).getOrThrow()
        assertEquals(false, ListenTogether.state.value.isHost)
        awaitState { it.track?.videoId == "mvTideLine1" && it.connection == ListenTogether.Connection.LIVE }
        host.send(report(2, 0, listOf("mvSaltRoad2"), 7_000L, playing = false))
        // While paused, positionNowMs does not advance, so it equals the reported 7000 ms exactly.
        assertEquals(7_000L, awaitState { it.track?.videoId == "mvSaltRoad2" }.positionNowMs())

        // The host leaving ends the party; the member's client leaves with it.
        post("api/parties/$code/leave", token)
        awaitState { it.code == null && it.connection == ListenTogether.Connection.IDLE }
        // Without this, the block would end on awaitState's value and the test method would not
        // return Unit.
        Unit
    }

    @Test
    fun memberPlayerFollowsTheHost() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // PlaybackHost must be installed and a controller connected before joining, so the member
        // has a player to drive.
        PlaybackHost.install(app)
        val controller = PlaybackHost.connect(app)
        val hosted = post("api/parties").json()
        val code = hosted.str("code")!!
        val host = openSocket(code, hosted.str("token")!!, Channel<JsonObject>(Channel.UNLIMITED)).await()
        // Index 1 with playing true, so the member should start the second item and play on from
        // 3000 ms.
        host.send(report(1, 1, listOf("mvTideLine1", "mvSaltRoad2"), 3_000L, playing = true))

        ListenTogether.joinParty(code).getOrThrow()
        waitUntil { controller.currentMediaItem?.mediaId == "mvSaltRoad2" && controller.isPlaying }
        assertEquals(listOf("mvTideLine1", "mvSaltRoad2"), (0 until controller.mediaItemCount).map { controller.getMediaItemAt(it).mediaId })
        // Playing began at 3000 ms and has moved on since, so the position is at least that.
        assertTrue(controller.currentPosition >= 3_000L)
        controller.release()
        PlaybackHost.uninstall()
        post("api/parties/$code/leave", hosted.str("token"))
        Unit
    }

    @Test
    fun wrongCodeFailsWithTheServersMessage() = runBlocking {
        // The message names the code in uppercase even though lowercase was sent, and a failed
        // join leaves the state with no code.
        assertEquals("No party has the code ZZZZ99", ListenTogether.joinParty("zzzz99").exceptionOrNull()?.message)
        assertNull(ListenTogether.state.value.code)
    }

    @Test
    fun healthIsOfflineWithoutAServerAndTimedWithOne() = runBlocking {
        // Health follows the setting. Blank: OFFLINE with no latency, as no probe was sent.
        AppSettings.setListenTogetherServer("")
        withTimeout(10_000) { ListenTogether.serverStatus.first { it == ListenTogether.ServerStatus(Health.OFFLINE) } }
        // Restoring the base URL makes the client probe again, and an ONLINE status must report
        // the latency it measured.
        AppSettings.setListenTogetherServer(base)
        val online = withTimeout(10_000) { ListenTogether.serverStatus.first { it.health == Health.ONLINE } }
        assertNotNull(online.latencyMs)
    }
}
