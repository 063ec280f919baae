package com.dorvavik.florobeat.data.lyrics

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl

/** Plain lyrics from Genius's song pages, keeping their "[Chorus]"-style section labels as lines. */
object Genius {
    private val SECTION = Regex("""^\[[^\[\]]+]$""")
    private val CONTAINER = Regex("""<div[^>]*data-lyrics-container="true"[^>]*>""")
    private val DIV = Regex("""<(/?)div\b[^>]*>""")
    private val BREAK = Regex("""<br\s*/?>""")
    private val TAG = Regex("""<[^>]+>""")
    private val ENTITY = Regex("""&(#x?[0-9a-fA-F]+|amp|lt|gt|quot|apos);""")

    /** True for a section label line such as "[Verse 1]". */
    fun isSectionHeader(text: String): Boolean = SECTION.matches(text.trim())

    internal fun lyrics(title: String, artist: String): List<LyricLine>? {
        val base = System.getProperty("florobeat.endpoint.genius", "https://genius.com").trimEnd('/')
        val search = "$base/api/search".toHttpUrl().newBuilder().addQueryParameter("q", "$title $artist").build().toString()
        val hits = (LyricsRepository.parseJson(LyricsRepository.get(search) ?: return null) as? JsonObject)
            ?.let { (it["response"] as? JsonObject)?.get("hits") as? JsonArray }.orEmpty()
        // The hit whose title and artist both match; Genius also returns covers and translations.
        val url = hits.mapNotNull { (it as? JsonObject)?.get("result") as? JsonObject }.firstOrNull { r ->
            r.text("title").equals(title, true) && r.text("artist_names").orEmpty().contains(artist, true)
        }?.text("url") ?: return null
        val lines = pageLyrics(LyricsRepository.get(url) ?: return null)
        return lines.takeIf { it.isNotEmpty() }?.map { LyricLine(0L, it) }
    }

    /** The text of every lyrics container on a song page, one entry per line, blank lines dropped. */
    private fun pageLyrics(html: String): List<String> = buildList {
        var from = 0
        while (true) {
            val open = CONTAINER.find(html, from) ?: break
            // The container holds nested divs (annotations); its end is the matching close tag.
            var depth = 1
            var end = html.length
            for (tag in DIV.findAll(html, open.range.last + 1)) {
                depth += if (tag.groupValues[1].isEmpty()) 1 else -1
                if (depth == 0) { end = tag.range.first; break }
            }
            val text = html.substring(open.range.last + 1, end).replace(BREAK, "\n").replace(TAG, "")
            text.lines().map { decode(it).trim() }.filterTo(this) { it.isNotEmpty() }
            from = end
        }
    }

    private fun decode(text: String) = ENTITY.replace(text) { m ->
        when (val e = m.groupValues[1]) {
            "amp" -> "&"; "lt" -> "<"; "gt" -> ">"; "quot" -> "\""; "apos" -> "'"
            else -> (if (e.startsWith("#x")) e.drop(2).toInt(16) else e.drop(1).toInt()).toChar().toString()
        }
    }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
}
