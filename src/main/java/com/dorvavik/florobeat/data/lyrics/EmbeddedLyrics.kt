package com.dorvavik.florobeat.data.lyrics

import android.content.Context
import android.net.Uri
import com.dorvavik.florobeat.data.DebugLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lyrics stored in a downloaded file's tags (LRC text, as the download writes them): an MP4
 * "©lyr" atom, a Vorbis comment "LYRICS=" (FLAC, Ogg, Opus) or an ID3v2 "USLT" frame.
 */
object EmbeddedLyrics {
    private const val MAX_BYTES = 64L shl 20

    /** The parsed lyrics of the file at [uri] (a content:// or file:// URI, or a path), or null. */
    suspend fun forUri(context: Context, uri: String): List<LyricLine>? = withContext(Dispatchers.IO) {
        runCatching {
            val parsed = Uri.parse(uri)
            val stream = if (parsed.scheme == null || parsed.scheme == "file") File(parsed.path ?: uri).inputStream()
            else context.contentResolver.openInputStream(parsed)
            val bytes = stream?.use { input ->
                // Tags sit at the start, except an MP4's metadata that may follow the audio; a
                // huge file is read only up to its first MAX_BYTES.
                val buffer = java.io.ByteArrayOutputStream()
                val chunk = ByteArray(1 shl 16)
                while (buffer.size() < MAX_BYTES) {
                    val n = input.read(chunk)
                    if (n < 0) break
                    buffer.write(chunk, 0, n)
                }
                buffer.toByteArray()
            } ?: return@runCatching null
            (id3(bytes) ?: mp4(bytes) ?: vorbis(bytes))?.let(::parseLrc)?.takeIf { it.isNotEmpty() }
        }.onFailure { DebugLog.w("FloroBeat", "Embedded lyrics unreadable: $uri", it) }.getOrNull()
    }

    private fun indexOf(bytes: ByteArray, pattern: ByteArray, from: Int = 0, ignoreCase: Boolean = false): Int {
        outer@ for (i in from..bytes.size - pattern.size) {
            for (k in pattern.indices) {
                val b = bytes[i + k]
                val p = pattern[k]
                if (b != p && !(ignoreCase && b.toInt().toChar().uppercaseChar() == p.toInt().toChar())) continue@outer
            }
            return i
        }
        return -1
    }

    private fun int32(b: ByteArray, at: Int) =
        (b[at].toInt() and 0xff shl 24) or (b[at + 1].toInt() and 0xff shl 16) or (b[at + 2].toInt() and 0xff shl 8) or (b[at + 3].toInt() and 0xff)

    private fun mp4(b: ByteArray): String? {
        val at = indexOf(b, byteArrayOf(0xA9.toByte(), 'l'.code.toByte(), 'y'.code.toByte(), 'r'.code.toByte()))
        // "©lyr" holds one "data" atom: size, "data", type, locale, then the UTF-8 text.
        if (at < 0 || at + 20 > b.size || String(b, at + 8, 4, Charsets.ISO_8859_1) != "data") return null
        val size = int32(b, at + 4)
        return String(b, at + 20, (size - 16).coerceIn(0, b.size - at - 20), Charsets.UTF_8)
    }

    private fun vorbis(b: ByteArray): String? {
        val at = indexOf(b, "LYRICS=".toByteArray(), ignoreCase = true)
        if (at < 4) return null
        // A comment is "<little-endian length>KEY=value"; the length counts "LYRICS=" too.
        val length = (b[at - 4].toInt() and 0xff) or (b[at - 3].toInt() and 0xff shl 8) or
            (b[at - 2].toInt() and 0xff shl 16) or (b[at - 1].toInt() and 0xff shl 24)
        if (length < 7 || at + length > b.size) return null
        return String(b, at + 7, length - 7, Charsets.UTF_8)
    }

    private fun id3(b: ByteArray): String? {
        if (b.size < 10 || String(b, 0, 3, Charsets.ISO_8859_1) != "ID3") return null
        val version = b[3].toInt()
        fun syncsafe(at: Int) = (b[at].toInt() and 0x7f shl 21) or (b[at + 1].toInt() and 0x7f shl 14) or
            (b[at + 2].toInt() and 0x7f shl 7) or (b[at + 3].toInt() and 0x7f)
        val end = (10 + syncsafe(6)).coerceAtMost(b.size)
        var at = 10
        while (at + 10 <= end && b[at] != 0.toByte()) {
            val id = String(b, at, 4, Charsets.ISO_8859_1)
            val size = if (version >= 4) syncsafe(at + 4) else int32(b, at + 4)
            val body = at + 10
            if (size <= 0 || body + size > end) return null
            if (id == "USLT") {
                // Encoding byte, three-letter language, a terminated description, then the text.
                val encoding = b[body].toInt()
                val wide = encoding == 1 || encoding == 2
                var text = body + 4
                while (text < body + size && (b[text] != 0.toByte() || (wide && b[text + 1] != 0.toByte()))) text += if (wide) 2 else 1
                text += if (wide) 2 else 1
                val charset = when (encoding) {
                    0 -> Charsets.ISO_8859_1
                    1 -> Charsets.UTF_16
                    2 -> Charsets.UTF_16BE
                    else -> Charsets.UTF_8
                }
                return String(b, text, (body + size - text).coerceAtLeast(0), charset).trimEnd('\u0000')
            }
            at = body + size
        }
        return null
    }
}
