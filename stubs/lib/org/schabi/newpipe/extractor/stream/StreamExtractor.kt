// Stand-in for NewPipe Extractor's org.schabi.newpipe.extractor.stream (StreamExtractor,
// AudioStream, DeliveryMethod). fetchPage asks the InnerTube player endpoint as an Android client
// and lists its audio formats, deciphering "signatureCipher" ones the way the stand-in server signs
// them (the signature reversed), where the real library runs the player script's function.
package org.schabi.newpipe.extractor.stream

import java.io.IOException
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.downloader.Request

enum class DeliveryMethod { PROGRESSIVE_HTTP, DASH, HLS }

class AudioStream(
    val content: String,
    val averageBitrate: Int,
    val format: MediaFormat?,
    val deliveryMethod: DeliveryMethod,
)

class StreamExtractor(private val url: String) {
    /**
     * Empty until fetchPage succeeds; NewPipe Extractor's getAudioStreams instead throws while the
     * page is not fetched.
     */
    var audioStreams: List<AudioStream> = emptyList()
        private set

    fun fetchPage() {
        val videoId = url.substringAfter("v=", "").substringBefore('&')
        // A URL without v=, such as a youtu.be link the library accepts, fails only here; NewPipe
        // Extractor already rejects a URL it cannot parse in getStreamExtractor.
        if (videoId.isBlank()) throw IOException("not a watch URL: $url")
        val base = System.getProperty("florobeat.endpoint.innertube", "https://music.youtube.com")
        val body = """{"context":{"client":{"clientName":"ANDROID","clientVersion":"19.44.38","hl":"en"}},"videoId":"$videoId"}"""
        val response = NewPipe.getDownloader().execute(
            Request("POST", "$base/youtubei/v1/player", mapOf("Content-Type" to listOf("application/json")), body.toByteArray()),
        )
        if (response.responseCode() !in 200..299) throw IOException("player HTTP ${response.responseCode()}")
        val player = Json.parseToJsonElement(response.responseBody()).jsonObject
        val status = player["playabilityStatus"]?.jsonObject?.get("status")?.jsonPrimitive?.contentOrNull
        if (status != "OK") throw IOException("not playable: $status")
        val formats = player["streamingData"]?.jsonObject?.get("adaptiveFormats")?.jsonArray.orEmpty()
        audioStreams = formats.map { it.jsonObject }.filter { it.text("mimeType").startsWith("audio/") }.map { f ->
            val mime = f.text("mimeType")
            AudioStream(
                content = f["url"]?.jsonPrimitive?.contentOrNull ?: decipher(f.text("signatureCipher")).orEmpty(),
                averageBitrate = ((f["averageBitrate"] ?: f["bitrate"])?.jsonPrimitive?.intOrNull ?: 0) / 1000,
                format = MediaFormat.entries.firstOrNull { mime.startsWith(it.mimeType) },
                deliveryMethod = DeliveryMethod.PROGRESSIVE_HTTP,
            )
        }
    }

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

    private fun decipher(cipher: String): String? {
        if (cipher.isBlank()) return null
        val parts = cipher.split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val target = parts["url"] ?: return null
        val s = parts["s"] ?: return null
        return "$target&${parts["sp"] ?: "signature"}=${s.reversed()}"
    }
}
