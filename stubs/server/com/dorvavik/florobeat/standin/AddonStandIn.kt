// Stand-in for an addon source's service: serves the sample addon (its manifest and the module
// sample-addon.js beside this file) at /addons/sample/manifest.json, the URL a user adds, and its
// backend: a search over the catalogue and streams it really encodes with ffmpeg, lossless (FLAC,
// 16-bit 44.1 kHz) or lossy (MP3 at the asked bitrate), of the same tone and length as the
// YouTube stand-in's, so that a copy from here agrees with the YouTube one.
package com.dorvavik.florobeat.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.io.File
import java.nio.file.Files
import kotlin.math.pow

fun Route.addonStandIn(c: Catalog) {
    val dir: File by lazy { Files.createTempDirectory("florobeat-standin-addon").toFile().apply { deleteOnExit() } }
    val json = ContentType.Application.Json

    // Tracks are known to the addon by ids of its own.
    fun trackOf(id: String?) = id?.removePrefix("smp-")?.let(c::song)

    fun encode(t: Track, lossless: Boolean, kbps: Int): File = synchronized(dir) {
        val out = File(dir, if (lossless) "${t.id}.flac" else "${t.id}-$kbps.mp3")
        if (out.exists()) return out
        val pitch = 220.0 * 2.0.pow(c.songs.indexOf(t) * 2 / 12.0)
        val codec = if (lossless) arrayOf("-c:a", "flac", "-sample_fmt", "s16") else arrayOf("-c:a", "libmp3lame", "-b:a", "${kbps}k")
        val tmp = File(dir, "${out.name}.part")
        val p = ProcessBuilder(
            "ffmpeg", "-nostdin", "-loglevel", "error", "-y",
            "-f", "lavfi", "-i", "sine=frequency=%.1f:duration=${MediaStandIn.SECONDS}:sample_rate=44100".format(pitch),
            "-ac", "2", *codec, "-f", if (lossless) "flac" else "mp3", tmp.path,
        ).redirectErrorStream(true).start()
        val log = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "ffmpeg failed: $log" }
        tmp.renameTo(out)
        out
    }

    get("/addons/sample/manifest.json") {
        call.respondText(j("name" to "Sample Lossless", "version" to "1.0", "module" to "module.js").toString(), json)
    }
    get("/addons/sample/module.js") {
        val code = Catalog::class.java.getResourceAsStream("sample-addon.js")!!.bufferedReader().readText()
        call.respondText(code, ContentType.parse("text/javascript"))
    }
    get("/addons/sample/api/ping") { call.respondText("ok") }
    get("/addons/sample/api/search") {
        val words = call.request.queryParameters["q"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 10
        // Every word must be in the title, the artist or the album, as the service's search would have it.
        val hits = c.songs.filter { t ->
            val text = "${t.title} ${c.artistOf(t).name} ${c.albumOf(t).title}".lowercase()
            words.isNotEmpty() && words.all { it in text }
        }.take(limit).map { t ->
            j("id" to "smp-${t.id}", "title" to t.title, "artist" to c.artistOf(t).name, "album" to c.albumOf(t).title,
              "duration" to t.seconds, "quality" to "LOSSLESS")
        }
        call.respondText(el(hits).toString(), json)
    }
    get("/addons/sample/api/stream") {
        val q = call.request.queryParameters
        val t = trackOf(q["id"]) ?: return@get call.respondText("no such track", status = HttpStatusCode.NotFound)
        // "lossless" and "best" get the FLAC; a number caps the MP3's bitrate.
        val cap = q["quality"]?.toIntOrNull()
        val reply = if (cap == null) {
            j("url" to "media/${t.id}.flac", "codec" to "flac", "sampleRate" to 44100, "bitDepth" to 16, "lossless" to true,
              "duration" to t.seconds)
        } else {
            val kbps = listOf(320, 256, 192, 128, 96, 64).firstOrNull { it <= cap } ?: 64
            j("url" to "media/${t.id}-$kbps.mp3", "codec" to "mp3", "bitrate" to kbps, "sampleRate" to 44100, "lossless" to false,
              "duration" to t.seconds)
        }
        call.respondText(reply.toString(), json)
    }
    get("/addons/sample/media/{file}") {
        val name = call.parameters["file"].orEmpty()
        val t = trackOf("smp-" + name.substringBefore('.').substringBefore('-'))
            ?: return@get call.respondText("no such media", status = HttpStatusCode.NotFound)
        val file = if (name.endsWith(".flac")) encode(t, true, 0)
            else encode(t, false, name.substringAfter('-').substringBefore('.').toIntOrNull() ?: 128)
        call.respondFile(file)
    }
}
