package com.dorvavik.florobeat.data.listentogether

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.dorvavik.florobeat.data.DebugLog
import com.dorvavik.florobeat.data.settings.AppSettings
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Listen-together parties on the server set in [AppSettings.listenTogetherServer]: create, join
 * and leave over HTTP, then one websocket per party that carries the host's queue and position
 * to the members and the member list back to everyone.
 */
object ListenTogether {
    private const val TAG = "ListenTogether"
    private const val PING_MS = 15_000L
    private const val MAX_BACKOFF_MS = 30_000L
    private const val KEY_CODE = "code"
    private const val KEY_TOKEN = "token"

    /** The party socket; IDLE outside a party. */
    enum class Connection { IDLE, CONNECTING, LIVE, RECONNECTING }

    enum class Health { UNKNOWN, CHECKING, ONLINE, OFFLINE }

    /** The server's health; [latencyMs] is the probe's round trip, null when none was sent. */
    data class ServerStatus(val health: Health, val latencyMs: Long? = null)

    /**
     * The party as this device sees it. The playback fields are the host's: it was at
     * [positionMs] at server time [atMs].
     */
    data class State(
        val code: String? = null,
        val memberId: String? = null,
        val isHost: Boolean = false,
        val members: List<PartyMember> = emptyList(),
        val queue: PartyQueue = PartyQueue(),
        val positionMs: Long = 0L,
        val playing: Boolean = false,
        val atMs: Long = 0L,
        val connection: Connection = Connection.IDLE,
    ) {
        val track: PartyTrack? get() = queue.items.getOrNull(queue.index)

        /** The host's position now, carried forward on the server clock while it plays. */
        fun positionNowMs(): Long =
            if (playing) positionMs + (ServerClock.serverNowMs() - atMs).coerceAtLeast(0L) else positionMs
    }

    /** The server's answer to create and join: this device's slot in the party. */
    @Serializable
    private data class Joined(
        val code: String,
        val token: String,
        val memberId: String,
        val members: List<PartyMember> = emptyList(),
    )

    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    internal val _serverStatus = MutableStateFlow(ServerStatus(Health.UNKNOWN))
    val serverStatus: StateFlow<ServerStatus> = _serverStatus.asStateFlow()

    internal val http by lazy {
        HttpClient(OkHttp) {
            install(HttpTimeout)
            install(WebSockets)
        }
    }

    /** The open party socket, null between connections. */
    @Volatile internal var session: DefaultClientWebSocketSession? = null

    /** Tokens handed out by the server; redact masks them in every logged error. */
    internal val secretHandles: MutableSet<String> = CopyOnWriteArraySet()

    private val json = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var prefs: SharedPreferences? = null
    private var healthJob: Job? = null
    private var socketJob: Job? = null
    @Volatile private var joined: Joined? = null

    fun init(context: Context) {
        val stored = context.getSharedPreferences("listen_together", Context.MODE_PRIVATE)
        prefs = stored
        // A slot still saved here was held when the app last stopped mid-party; nothing follows it now.
        val code = stored.getString(KEY_CODE, null)
        val token = stored.getString(KEY_TOKEN, null)
        if (code != null && token != null) {
            secretHandles += token
            stored.edit().remove(KEY_CODE).remove(KEY_TOKEN).apply()
            scope.launch { releaseStaleSlot(code, token) }
        }
        // Health follows the address: probed at start and again whenever it is changed.
        healthJob?.cancel()
        healthJob = scope.launch { AppSettings.listenTogetherServer.collectLatest { refreshServerHealth() } }
    }

    internal fun httpBase(): String = AppSettings.listenTogetherServer.value.trim().trimEnd('/')

    /** Starts a party hosted here; the result is its code, for others to join with. */
    suspend fun createParty(): Result<String> = enter("api/parties").map { it.code }

    suspend fun joinParty(code: String): Result<Unit> =
        enter("api/parties/${code.trim().uppercase().encodeURLPathPart()}/join").map { }

    private suspend fun enter(path: String): Result<Joined> = runCatching {
        val base = httpBase()
        check(base.isNotBlank()) { "No listen-together server is set" }
        val reply = http.post("$base/$path") {
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(JoinRequest(id("user_id"), id("device_id"), Build.MODEL)))
        }
        val body = reply.bodyAsText()
        if (!reply.status.isSuccess()) {
            val error = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
            error(error?.message?.ifBlank { null } ?: error?.code?.ifBlank { null } ?: "HTTP ${reply.status.value}")
        }
        val slot = json.decodeFromString<Joined>(body)
        // A party already joined is left only now, so a failed join keeps it.
        leaveParty()
        slot.also(::start)
    }

    // A random id kept for the install, as no account identity is needed to join.
    private fun id(key: String): String {
        val stored = prefs ?: return UUID.randomUUID().toString()
        return stored.getString(key, null) ?: UUID.randomUUID().toString().also { stored.edit().putString(key, it).apply() }
    }

    private fun start(slot: Joined) {
        secretHandles += slot.token
        prefs?.edit()?.putString(KEY_CODE, slot.code)?.putString(KEY_TOKEN, slot.token)?.apply()
        joined = slot
        val host = slot.members.any { it.memberId == slot.memberId && it.isHost }
        _state.value = State(slot.code, slot.memberId, host, slot.members, connection = Connection.CONNECTING)
        socketJob = scope.launch { connect(slot) }
    }

    // Keeps the party socket open until the party is left, reconnecting after a drop with a delay
    // that doubles up to MAX_BACKOFF_MS; runSocketLoop resets it once a connection is live.
    private suspend fun connect(slot: Joined) {
        val backoffMs = Ref.LongRef().apply { element = 1_000L }
        val url = "${httpBase().replaceFirst("http", "ws")}/api/parties/${slot.code}/socket"
        while (true) {
            ServerClock.reset()
            try {
                http.webSocket(url, { header(HttpHeaders.Authorization, "Bearer ${slot.token}") }) {
                    runSocketLoop(this, backoffMs)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DebugLog.w(TAG, "party socket failed: ${redact(e.message)}")
            }
            session = null
            _state.update { it.copy(connection = Connection.RECONNECTING) }
            delay(backoffMs.element)
            backoffMs.element = (backoffMs.element * 2).coerceAtMost(MAX_BACKOFF_MS)
        }
    }

    /** Leaves the party (the server ends it when the host leaves) and frees this device's slot. */
    suspend fun leaveParty(): Result<Unit> {
        val slot = joined ?: return Result.success(Unit)
        joined = null
        // Joined first, so no late frame or reconnect state lands after the reset below.
        socketJob?.cancelAndJoin()
        session = null
        _state.value = State()
        prefs?.edit()?.remove(KEY_CODE)?.remove(KEY_TOKEN)?.apply()
        return runCatching {
            val reply = http.post("${httpBase()}/api/parties/${slot.code}/leave") {
                header(HttpHeaders.Authorization, "Bearer ${slot.token}")
            }
            check(reply.status.isSuccess()) { "HTTP ${reply.status.value}" }
        }
    }

    /**
     * The host's player reports its queue and position here on every track change, seek and
     * play/pause; reportLoop sends it on. Ignored unless this device hosts the party.
     */
    fun reportPlayback(items: List<PartyTrack>, index: Int, positionMs: Long, playing: Boolean) {
        _state.update {
            if (!it.isHost) return@update it
            // seq grows only when the queue itself changes, so members can drop reordered reports.
            val queue = if (it.queue.items == items && it.queue.index == index) it.queue else PartyQueue(it.queue.seq + 1, index, items)
            it.copy(queue = queue, positionMs = positionMs, playing = playing, atMs = ServerClock.serverNowMs())
        }
    }

    internal fun onFrame(text: String) {
        val frame = runCatching { json.parseToJsonElement(text).jsonObject }.getOrElse {
            DebugLog.w(TAG, "unreadable party frame: ${redact(it.message)}")
            return
        }
        fun long(key: String) = frame[key]?.jsonPrimitive?.longOrNull ?: 0L
        when (frame["type"]?.jsonPrimitive?.contentOrNull) {
            "pong" -> ServerClock.onPong(long("t"), long("serverMs"))
            "members" -> frame["members"]?.let { m -> _state.update { it.copy(members = json.decodeFromJsonElement(m)) } }
            "state" -> {
                val queue = frame["queue"]?.let { json.decodeFromJsonElement<PartyQueue>(it) } ?: return
                _state.update {
                    if (it.isHost || queue.seq < it.queue.seq) it
                    else it.copy(queue = queue, positionMs = long("positionMs"), playing = frame["playing"]?.jsonPrimitive?.booleanOrNull == true, atMs = long("atMs"))
                }
            }
            // The host ended the party or the server dropped this slot: nothing is left to follow.
            // Launched apart, since leaving cancels the socket this frame came in on.
            "ended" -> scope.launch(block = leaveOnFrame)
        }
    }

    // Pings carry the local send time; the pongs that echo it set ServerClock.
    internal suspend fun pingLoop(live: DefaultClientWebSocketSession) {
        while (true) {
            sendControl(live, buildJsonObject { put("type", "ping"); put("t", ServerClock.localNowMs()) })
            delay(PING_MS)
        }
    }

    // The host sends each new report once; the server keeps the latest for members that connect later.
    internal suspend fun reportLoop(live: DefaultClientWebSocketSession) {
        state.filter { it.isHost }
            .map {
                buildJsonObject {
                    put("type", "state")
                    put("queue", json.encodeToJsonElement(it.queue))
                    put("positionMs", it.positionMs)
                    put("playing", it.playing)
                    put("atMs", it.atMs)
                }
            }
            .distinctUntilChanged()
            .collect { sendControl(live, it) }
    }
}
