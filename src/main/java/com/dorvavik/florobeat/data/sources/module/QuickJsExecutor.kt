package com.dorvavik.florobeat.data.sources.module

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.evaluate
import com.dorvavik.florobeat.data.TrackLog
import com.dorvavik.florobeat.data.innertube.Innertube
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URI

/**
 * Runs addon modules (ES modules) in QuickJS. A QuickJS engine runs one evaluation at a time, so
 * each module has a small pool of engines with the module loaded, and calls to its exports take an
 * idle one (or start another, up to [MAX_ENGINES]) so that parallel searches don't queue.
 */
object QuickJsExecutor {
    /** Engines per module; a search across sources asks each module at most a few things at once. */
    private const val MAX_ENGINES = 3

    /** The engines of one module: [made] holds every engine started, [free] the idle ones. */
    internal class Pool(val jsCode: String, val fetchBase: String?) {
        var started = 0
        val made = mutableListOf<QuickJs>()
        // An engine handed back after the pool was dropped is closed instead of kept.
        val free = Channel<QuickJs>(Channel.UNLIMITED, onUndeliveredElement = { it.close() })
    }

    internal val engineLock = Any()
    internal val pools = HashMap<String, Pool>()

    // Bridges the bindings into what modules expect: console, fetch() with a Response-like
    // result, setTimeout and the ok() check. It evaluates to undefined, as a Unit script should.
    private val PRELUDE = """
        globalThis.console = { log: __console_debug, debug: __console_debug, info: __console_info,
            warn: __console_warn, error: __console_error };
        globalThis.fetch = async (url, init = {}) => {
            const r = JSON.parse(await __fetch(String(url), init.method ?? "GET", init.body ?? null,
                init.headers ? JSON.stringify(init.headers) : null));
            return { status: r.status, ok: r.ok, text: async () => r.body, json: async () => JSON.parse(r.body) };
        };
        globalThis.setTimeout = (fn, ms, ...a) => { __delay(0, ms).then(() => fn(...a)); return 0; };
        globalThis.ok = __ok;
        undefined;
    """.trimIndent()

    /** Loads [jsCode] as module [moduleId]; loading it again replaces the old engines. */
    suspend fun loadModule(moduleId: String, jsCode: String, fetchBase: String?): Result<Unit> =
        withContext(Dispatchers.IO) { loadModuleBlock(jsCode, fetchBase, moduleId) }

    fun isLoaded(moduleId: String): Boolean = synchronized(engineLock) { moduleId in pools }

    /** Calls export [functionName] of a loaded module with string [args]; its result as a string. */
    suspend fun callExport(moduleId: String, functionName: String, args: List<String>): Result<String> {
        val pool = synchronized(engineLock) { pools[moduleId] }
            ?: return Result.failure(IllegalStateException("module $moduleId is not loaded"))
        return withContext(Dispatchers.IO, CallExportBlock(moduleId, pool, functionName, args))
    }

    /** Drops the module's engines; idle ones close now, busy ones when they are handed back. */
    fun unload(moduleId: String) {
        val pool = synchronized(engineLock) { pools.remove(moduleId) } ?: return
        pool.free.cancel()
    }

    /** An idle engine of [pool], a new one while the pool has room, else the next one freed. */
    internal suspend fun acquire(moduleId: String, pool: Pool): QuickJs {
        pool.free.tryReceive().getOrNull()?.let { return it }
        val grow = synchronized(engineLock) { (pool.started < MAX_ENGINES).also { if (it) pool.started++ } }
        if (!grow) return pool.free.receive()
        TrackLog.d("FloroBeat", "  starting engine ${pool.started} for $moduleId")
        return try {
            newEngine(pool.jsCode, pool.fetchBase).also { js -> synchronized(engineLock) { pool.made += js } }
        } catch (e: Throwable) {
            synchronized(engineLock) { pool.started-- }
            throw e
        }
    }

    /** Calls [functionName] on [js]; a non-string result is converted, null and undefined give "". */
    internal suspend fun callOn(js: QuickJs, moduleId: String, functionName: String, args: List<String>): Result<String> =
        runCatching {
            // Only a module's evaluation awaits its promises, and a module yields no value, so the
            // result goes through a global that the next evaluation reads.
            val call = "const r = await globalThis.__addon[${JSONObject.quote(functionName)}](" +
                args.joinToString(",") { JSONObject.quote(it) } + "); globalThis.__result = r == null ? \"\" : r;"
            js.evaluate<Any?>(call, "$moduleId-call.js", asModule = true)
            val raw = js.evaluate<Any?>("globalThis.__result", "$moduleId-result.js")
            raw as? String ?: raw?.let { CallOnStringConverter(js)(it) as String? }.orEmpty()
        }.onFailure { e -> TrackLog.w("FloroBeat", "  ✗ $moduleId.$functionName: ${e.message}") }

    /** A new engine with the bindings and [jsCode] loaded as a module; fails if it loads nothing. */
    internal suspend fun newEngine(jsCode: String, fetchBase: String?): QuickJs {
        val js = QuickJs.create(Dispatchers.IO)
        try {
            js.defineBinding("__console_debug", ConsoleDebugBinding())
            js.defineBinding("__console_info", ConsoleInfoBinding())
            js.defineBinding("__console_warn", ConsoleWarnBinding())
            js.defineBinding("__console_error", ConsoleErrorBinding())
            js.defineBinding("__fetch", FetchBinding(fetchBase.orEmpty()))
            js.defineBinding("__delay", DelayBinding())
            js.defineBinding("__ok", OkBinding())
            js.evaluate<Any?>(PRELUDE, "prelude.js")?.let(PreludeUnitConverter(js))
            js.addModule("addon", jsCode)
            js.evaluate<Any?>("import * as m from 'addon'; globalThis.__addon = m;", "load.js", asModule = true)
            val exports = (js.evaluate<Any?>("Object.keys(globalThis.__addon)", "exports.js") as? List<*>)
                .orEmpty().filterNotNull().mapNotNull(ConvertToString(js))
            check(exports.isNotEmpty()) { "the module exports nothing" }
            TrackLog.d("FloroBeat", "  module loaded; exports ${exports.joinToString()}")
            return js
        } catch (e: Throwable) {
            js.close()
            throw e
        }
    }

    /** [url] as is when absolute, else resolved against [fetchBase] (the addon's manifest URL). */
    internal fun resolveUrl(url: String, fetchBase: String): String =
        if (URI(url).isAbsolute || fetchBase.isEmpty()) url else URI(fetchBase).resolve(url).toString()

    /**
     * A blocking HTTP request for a module: its status and body text. [headers] is a JSON object;
     * a body is sent for every method but GET and HEAD.
     */
    internal fun fetchUrlSync(url: String, method: String, body: String, headers: String?): Pair<Int, String> {
        val headerMap = headers?.let { JSONObject(it) }?.let { o -> o.keys().asSequence().associateWith { o.getString(it) } }.orEmpty()
        val upper = method.uppercase()
        val requestBody = if (upper == "GET" || upper == "HEAD") null
            else body.toRequestBody((headerMap["Content-Type"] ?: "application/json").toMediaTypeOrNull())
        val request = Request.Builder().url(url).headers(headerMap.toHeaders()).method(upper, requestBody).build()
        return Innertube.http.newCall(request).execute().use { it.code to it.body.string() }
    }
}

/** [url] with its query and fragment hidden, since addon URLs often carry keys or tokens. */
internal fun redactModuleUrl(url: String): String {
    val cut = url.indexOfAny(charArrayOf('?', '#'))
    return if (cut < 0) url else url.substring(0, cut) + "?…"
}
