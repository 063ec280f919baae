// Stand-in for the lyrics providers (Paxsenix's word-synced API, LRCLIB, Genius's search API and
// song pages) and for the translation service. Each answers in its own shape from the lyrics in
// lyrics.json beside this file, which belong to the catalogue's songs.
package com.dorvavik.florobeat.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class LyricRow(val at: Long, val to: Long, val text: String, val section: String? = null, val bg: String? = null, val duet: Boolean = false)

@Serializable
data class SongLyrics(val id: String, val providers: List<String>, val lines: List<LyricRow>, val instrumental: Boolean = false)

@Serializable
data class LyricsData(val paxsenixKeys: List<String>, val songs: List<SongLyrics>)

private val lyricsData: LyricsData by lazy {
    val text = LyricsData::class.java.getResourceAsStream("lyrics.json")!!.bufferedReader().readText()
    Json { ignoreUnknownKeys = true }.decodeFromString(LyricsData.serializer(), text)
}

/** Translation word tables, English to each language the stand-in translates into. */
private val WORDS: Map<String, Map<String, String>> = mapOf(
    "es" to mapOf("the" to "el", "and" to "y", "i" to "yo", "you" to "tú", "me" to "mí", "to" to "a", "of" to "de",
        "on" to "en", "in" to "en", "for" to "para", "is" to "es", "light" to "luz", "sea" to "mar", "home" to "casa",
        "night" to "noche", "tide" to "marea", "line" to "línea", "salt" to "sal", "window" to "ventana", "boats" to "barcos",
        "shore" to "orilla", "keep" to "guardo", "follow" to "sigue", "water" to "agua", "cold" to "fría", "long" to "larga",
        "coming" to "llegando", "a" to "una", "my" to "mi", "road" to "camino", "morning" to "mañana", "walk" to "camina", "with" to "con"),
    "de" to mapOf("the" to "die", "and" to "und", "i" to "ich", "you" to "du", "me" to "mir", "to" to "zu", "on" to "auf",
        "in" to "in", "for" to "für", "is" to "ist", "light" to "licht", "sea" to "meer", "home" to "heim", "night" to "nacht",
        "tide" to "flut", "line" to "linie", "salt" to "salz", "window" to "fenster", "boats" to "boote", "shore" to "ufer",
        "keep" to "halte", "follow" to "folge", "water" to "wasser", "cold" to "kalt", "long" to "lang", "coming" to "kommt"),
)

private val WORD = Regex("""[\p{L}']+""")

/** The language most of [text]'s words belong to ("en" unless another table knows more of them). */
private fun detect(text: String): String {
    val words = WORD.findAll(text.lowercase()).map { it.value }.toList()
    val english = WORDS.values.flatMap { it.keys }.toSet()
    val scores = WORDS.mapValues { (_, table) -> words.count { it in table.values && it !in english } }
    return scores.maxByOrNull { it.value }?.takeIf { it.value > 0 }?.key ?: "en"
}

/** [line] word by word from [from] into [to], through English; unknown words stay as they are. */
private fun translateLine(line: String, from: String, to: String): String = WORD.replace(line) { m ->
    val lower = m.value.lowercase()
    val english = if (from == "en") lower else WORDS[from]!!.entries.firstOrNull { it.value == lower }?.key ?: lower
    val out = if (to == "en") english else WORDS[to]!![english] ?: english
    if (m.value[0].isUpperCase()) out.replaceFirstChar { it.uppercase() } else out
}

private fun slug(s: String) = s.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

private fun stamp(ms: Long) = "[%02d:%05.2f]".format(ms / 60000, (ms % 60000) / 1000.0)

fun Route.lyricsStandIn(catalog: Catalog, base: String) {
    fun lyricsOf(t: Track, provider: String) = lyricsData.songs.firstOrNull { it.id == t.id && provider in it.providers }
    fun matches(t: Track, q: String) = "${t.title} ${catalog.artistOf(t).name}".lowercase().split(' ').all { it in q.lowercase() }
    suspend fun RoutingContext.json(value: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
        call.respondText(value.toString(), ContentType.Application.Json, status)
    suspend fun RoutingContext.paxsenixKey(): Boolean {
        val key = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
        if (key in lyricsData.paxsenixKeys) return true
        json(j("error" to "invalid API key"), HttpStatusCode.Unauthorized)
        return false
    }

    // Paxsenix: a catalogue search, then a song's lyrics with each word timed.
    get("/apple-music/search") {
        if (!paxsenixKey()) return@get
        val q = call.request.queryParameters["q"].orEmpty()
        json(el(catalog.songs.filter { matches(it, q) }.map { t ->
            j("id" to t.id, "songName" to t.title, "artistName" to catalog.artistOf(t).name,
                "albumName" to catalog.albumOf(t).title, "duration" to t.seconds * 1000L)
        }))
    }
    get("/apple-music/lyrics") {
        if (!paxsenixKey()) return@get
        val t = catalog.song(call.request.queryParameters["id"].orEmpty())
        val found = t?.let { lyricsOf(it, "paxsenix") } ?: return@get json(j("error" to "no lyrics"), HttpStatusCode.NotFound)
        // The sung span of a line is shared evenly between its words.
        fun words(text: String, at: Long, to: Long): List<JsonElement> {
            val parts = text.split(' ').filter { it.isNotEmpty() }
            val step = (to - at) / parts.size
            return parts.mapIndexed { k, w -> j("text" to w, "part" to false, "timestamp" to at + k * step, "endtime" to at + (k + 1) * step) }
        }
        json(j("type" to "Syllable", "content" to found.lines.map { row ->
            j(
                "timestamp" to row.at, "endtime" to row.to, "oppositeTurn" to row.duet, "structure" to row.section,
                "text" to words(row.text, row.at, row.to),
                "background" to (row.bg != null),
                "backgroundText" to row.bg?.let { words(it, row.at + (row.to - row.at) / 2, row.to + 600) }.orEmpty(),
            )
        }))
    }

    // LRCLIB: one song matched by title, artist, album and length (within two seconds).
    get("/api/get") {
        val p = call.request.queryParameters
        val t = catalog.songs.firstOrNull { t ->
            t.title.equals(p["track_name"], true) && catalog.artistOf(t).name.equals(p["artist_name"], true) &&
                (p["album_name"] == null || catalog.albumOf(t).title.equals(p["album_name"], true)) &&
                (p["duration"]?.toIntOrNull()?.let { kotlin.math.abs(it - t.seconds) <= 2 } ?: true)
        }
        val found = t?.let { lyricsOf(it, "lrclib") }
            ?: return@get json(j("code" to 404, "name" to "TrackNotFound", "message" to "Failed to find specified track"), HttpStatusCode.NotFound)
        // An empty stamp marks where a line stops when a pause follows it.
        val synced = found.lines.mapIndexed { i, row ->
            val next = found.lines.getOrNull(i + 1)
            stamp(row.at) + row.text + if (next == null || next.at - row.to > 3000) "\n" + stamp(row.to) else ""
        }.joinToString("\n")
        // The id field is filled with the song's length in seconds here, unlike LRCLIB, whose id
        // names its own lyrics record, so two songs of equal length share an id.
        json(j(
            "id" to t.seconds, "trackName" to t.title, "artistName" to catalog.artistOf(t).name,
            "albumName" to catalog.albumOf(t).title, "duration" to t.seconds, "instrumental" to found.instrumental,
            "plainLyrics" to found.lines.takeIf { it.isNotEmpty() }?.joinToString("\n") { it.text },
            "syncedLyrics" to synced.takeIf { found.lines.isNotEmpty() },
        ))
    }

    // Genius: a search answering song pages, and the pages with their lyrics containers.
    get("/api/search") {
        val q = call.request.queryParameters["q"].orEmpty()
        json(j("meta" to j("status" to 200), "response" to j("hits" to catalog.songs.filter { matches(it, q) }.map { t ->
            val artist = catalog.artistOf(t).name
            j("type" to "song", "result" to j("title" to t.title, "artist_names" to artist, "url" to "$base/${slug("$artist ${t.title}")}-lyrics"))
        })))
    }
    get("/{page}") {
        val page = call.parameters["page"].orEmpty()
        val t = catalog.songs.firstOrNull { "${slug("${catalog.artistOf(it).name} ${it.title}")}-lyrics" == page }
        val found = t?.let { lyricsOf(it, "genius") }
            ?: return@get call.respondText("<html><body>Oops! Page not found</body></html>", ContentType.Text.Html, HttpStatusCode.NotFound)
        val body = found.lines.joinToString("<br/>") { row ->
            val line = row.text.replace("&", "&amp;").replace("'", "&#x27;")
            (row.section?.let { "<br/>[$it]<br/>" } ?: "") + "<a href=\"#\"><span>$line</span></a>"
        }
        call.respondText(
            "<html><head><title>${t.title} Lyrics</title></head><body><div id=\"lyrics-root\">" +
                "<div data-lyrics-container=\"true\" class=\"Lyrics__Container\">$body</div></div></body></html>",
            ContentType.Text.Html,
        )
    }

    // Translation: each line word by word; the detected language says when nothing needs doing.
    post("/translate_a/single") {
        val target = call.request.queryParameters["tl"].orEmpty().substringBefore('-').lowercase()
        val text = call.receiveParameters()["q"].orEmpty()
        // Only English, Spanish and German are handled, and any other target gets a 400.
        // Translation swaps words one by one through the small tables above, and detection picks
        // among those three languages. The real translation service covers many languages and
        // translates whole sentences.
        if (target != "en" && target !in WORDS) return@post json(j("error" to "unsupported language $target"), HttpStatusCode.BadRequest)
        val source = detect(text)
        val rows = text.split('\n')
        val pieces = rows.mapIndexed { i, row ->
            val out = if (source == target) row else translateLine(row, source, target)
            val end = if (i < rows.lastIndex) "\n" else ""
            el(listOf(out + end, row + end, null, null, 10))
        }
        json(el(listOf(el(pieces), null, source)))
    }
}
