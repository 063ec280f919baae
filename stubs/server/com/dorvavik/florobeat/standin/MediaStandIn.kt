// Stand-in for YouTube's media servers (the signed /videoplayback URLs the player endpoint hands
// out) and its image CDN. Each track's audio is a tone of its own pitch, made by ffmpeg in the
// container and codec the format's MIME type names, cached in a temp dir and served with HTTP
// range requests. Unsigned or wrongly signed URLs, and those of "unreachable" tracks, get 403.
package com.dorvavik.florobeat.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlin.math.pow

class MediaStandIn(private val c: Catalog) {
    data class Format(val itag: Int, val mime: String, val kbps: Int, val codec: String, val container: String)

    private val dir: File by lazy { Files.createTempDirectory("florobeat-standin-audio").toFile().apply { deleteOnExit() } }

    suspend fun serve(call: ApplicationCall) {
        val q = call.request.queryParameters
        val track = q["id"]?.let(c::song)
        val format = FORMATS.firstOrNull { it.itag.toString() == q["itag"] }
        val expire = q["expire"]?.toLongOrNull() ?: 0
        if (track == null || format == null) return call.respondText("no such media", status = HttpStatusCode.NotFound)
        if (track.unreachable || q["sig"] != signature(track.id, format.itag, expire) || expire < System.currentTimeMillis() / 1000) {
            return call.respondText("forbidden", status = HttpStatusCode.Forbidden)
        }
        val file = audio(track, format)
        val total = file.length()
        val type = ContentType.parse(format.mime.substringBefore(';'))
        call.response.header(HttpHeaders.AcceptRanges, "bytes")
        val range = call.request.headers[HttpHeaders.Range]?.removePrefix("bytes=")?.split('-')
        if (range == null) return call.respondBytes(file.readBytes(), type)
        val start = range[0].toLongOrNull() ?: 0
        val end = (range.getOrNull(1)?.toLongOrNull() ?: (total - 1)).coerceAtMost(total - 1)
        if (start > end) {
            call.response.header(HttpHeaders.ContentRange, "bytes */$total")
            return call.respondText("", status = HttpStatusCode.RequestedRangeNotSatisfiable)
        }
        val bytes = ByteArray((end - start + 1).toInt())
        RandomAccessFile(file, "r").use { it.seek(start); it.readFully(bytes) }
        call.response.header(HttpHeaders.ContentRange, "bytes $start-$end/$total")
        call.respondBytes(bytes, type, HttpStatusCode.PartialContent)
    }

    /** The track's tone in [f]'s container, made once. */
    private fun audio(t: Track, f: Format): File = synchronized(this) {
        val out = File(dir, "${t.id}-${f.itag}.${f.container}")
        if (out.exists()) return out
        // A whole-tone step per catalogue position, so every track sounds different.
        val pitch = 220.0 * 2.0.pow(c.songs.indexOf(t) * 2 / 12.0)
        val tmp = File(dir, "${out.name}.part")
        val p = ProcessBuilder(
            "ffmpeg", "-nostdin", "-loglevel", "error", "-y",
            "-f", "lavfi", "-i", "sine=frequency=%.1f:duration=$SECONDS:sample_rate=48000".format(pitch),
            "-ac", "2", "-c:a", f.codec, "-b:a", "${f.kbps}k",
            *(if (f.container == "mp4") arrayOf("-movflags", "+faststart") else emptyArray()),
            "-f", f.container, tmp.path,
        ).redirectErrorStream(true).start()
        val log = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "ffmpeg failed: $log" }
        tmp.renameTo(out)
        out
    }

    /** A plain square of a colour taken from the id, standing in for cover art. */
    suspend fun thumbnail(call: ApplicationCall) {
        val name = call.parameters["id"].orEmpty()
        val size = Regex("=w(\\d+)").find(name)?.groupValues?.get(1)?.toIntOrNull()?.coerceIn(1, 544) ?: 120
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = Color.getHSBColor((name.substringBefore('=').hashCode() and 0xFFFF) / 65535f, 0.5f, 0.8f)
            fillRect(0, 0, size, size)
            dispose()
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        call.respondBytes(png, ContentType.Image.PNG)
    }

    companion object {
        /** Length of every generated tone, whatever the track's listed length. */
        const val SECONDS = 10

        val FORMATS = listOf(
            Format(140, "audio/mp4; codecs=\"mp4a.40.2\"", 128, "aac", "mp4"),
            Format(139, "audio/mp4; codecs=\"mp4a.40.2\"", 48, "aac", "mp4"),
            Format(251, "audio/webm; codecs=\"opus\"", 160, "libopus", "webm"),
            Format(250, "audio/webm; codecs=\"opus\"", 64, "libopus", "webm"),
        )

        fun signature(videoId: String, itag: Int, expire: Long): String =
            MessageDigest.getInstance("SHA-256").digest("standin|$videoId|$itag|$expire".toByteArray())
                .take(12).joinToString("") { "%02x".format(it) }
    }
}
