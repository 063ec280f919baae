package com.dorvavik.florobeat.data.innertube

import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The InnerTube client: JSON POSTs to `/youtubei/v1/...` with the client context, the visitor
 * data and, when signed in, the session cookie (with its SAPISID hash) and the selected channel.
 */
object Innertube {
    /** The client a request names itself as; the player endpoint answers each one differently. */
    data class Client(val name: String, val version: String, val userAgent: String)

    val WEB_REMIX = Client("WEB_REMIX", "1.20250310.01.00", "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0")
    val ANDROID_MUSIC = Client("ANDROID_MUSIC", "7.27.52", "com.google.android.apps.youtube.music/7.27.52 (Linux; U; Android 14) gzip")
    val IOS_MUSIC = Client("IOS_MUSIC", "7.27.0", "com.google.ios.youtubemusic/7.27.0 (iPhone16,2; U; CPU iOS 17_5_1 like Mac OS X;)")

    private const val ORIGIN = "https://music.youtube.com"
    private val base: String
        get() = System.getProperty("florobeat.endpoint.innertube", ORIGIN).trimEnd('/')

    internal val json = Json { ignoreUnknownKeys = true }
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    @Volatile private var _cookie: String? = null
    /** The session cookie, null when signed out. */
    val cookie: String? get() = _cookie

    @Volatile private var visitorData: String? = null
    @Volatile private var pageId: String? = null
    @Volatile private var dataSyncId: String? = null
    @Volatile private var authUser: Int = 0

    fun setCookie(value: String?) {
        _cookie = value?.takeIf { it.isNotBlank() }
        // A new session acts as its own channel until one is selected.
        if (_cookie == null) selectChannel(null, null, 0)
    }

    /** Scopes signed-in requests to one channel of the account (a brand channel has a page id). */
    fun selectChannel(pageId: String?, dataSyncId: String?, authUser: Int) {
        this.pageId = pageId
        this.dataSyncId = dataSyncId
        this.authUser = authUser
    }

    /** Asks the account which channel the session acts as when no data-sync id is known yet. */
    suspend fun ensureSessionScope() {
        if (cookie == null || dataSyncId != null) return
        val menu = post("account/account_menu", buildJsonObject { })
        dataSyncId = menu["responseContext"]?.jsonObject?.get("mainAppWebResponseContext")?.jsonObject
            ?.get("datasyncId")?.jsonPrimitive?.contentOrNull
    }

    /** Gets visitor data (the anonymous identity the service personalises by) once, or anew if [force]. */
    suspend fun ensureVisitorData(force: Boolean) {
        if (!force && visitorData != null) return
        val r = post("visitor_id", buildJsonObject { })
        r.visitor()?.let { visitorData = it } ?: throw IOException("no visitor data")
    }

    /**
     * POSTs [body] plus the client context to `/youtubei/v1/[endpoint]` and returns the JSON reply;
     * [query] holds continuation parameters. Throws on a non-2xx answer.
     */
    internal suspend fun post(
        endpoint: String,
        body: JsonObject,
        client: Client = WEB_REMIX,
        query: String = "",
    ): JsonObject = withContext(Dispatchers.IO) {
        val payload = buildJsonObject {
            putJsonObject("context") {
                putJsonObject("client") {
                    put("clientName", client.name)
                    put("clientVersion", client.version)
                    put("hl", "en")
                    put("gl", "US")
                    visitorData?.let { put("visitorData", it) }
                }
                dataSyncId?.substringBefore("||")?.takeIf { it.isNotBlank() && pageId != null }
                    ?.let { putJsonObject("user") { put("onBehalfOfUser", it) } }
            }
            body.forEach { (k, v) -> put(k, v) }
        }
        val request = Request.Builder()
            .url("$base/youtubei/v1/$endpoint?prettyPrint=false$query")
            .post(json.encodeToString(JsonObject.serializer(), payload).toRequestBody("application/json".toMediaType()))
            .header("User-Agent", client.userAgent)
            .header("Origin", ORIGIN)
            .header("X-Goog-AuthUser", authUser.toString())
            .apply {
                visitorData?.let { header("X-Goog-Visitor-Id", it) }
                pageId?.let { header("X-Goog-PageId", it) }
                cookie?.let { c ->
                    header("Cookie", c)
                    sapisidHash(c)?.let { header("Authorization", it) }
                }
            }
            .build()
        http.newCall(request).execute().use { r ->
            val text = r.body.string()
            if (!r.isSuccessful) throw IOException("InnerTube $endpoint: HTTP ${r.code}")
            json.parseToJsonElement(text).jsonObject.also { reply ->
                if (visitorData == null) reply.visitor()?.let { visitorData = it }
            }
        }
    }

    private fun JsonObject.visitor(): String? =
        this["responseContext"]?.jsonObject?.get("visitorData")?.jsonPrimitive?.contentOrNull

    /** The signed-in request's proof: SHA-1 of "time SAPISID origin", as the web client sends it. */
    private fun sapisidHash(cookie: String): String? {
        val sapisid = cookie.split(';').map { it.trim() }
            .firstOrNull { it.startsWith("SAPISID=") || it.startsWith("__Secure-3PAPISID=") }
            ?.substringAfter('=') ?: return null
        val now = System.currentTimeMillis() / 1000
        val digest = MessageDigest.getInstance("SHA-1").digest("$now $sapisid $ORIGIN".toByteArray())
        return "SAPISIDHASH ${now}_" + digest.joinToString("") { "%02x".format(it) }
    }
}
