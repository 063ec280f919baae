// Stand-in for MusicBrainz's artist search (/ws/2/artist?query=artist:"name"&fmt=json), which
// ArtistFacts reads for the community tags it shows as genres. Artists are the catalogue's; their
// tags, with vote counts, are below.
package com.dorvavik.florobeat.standin

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

private val TAGS = mapOf(
    "Marisol Vega" to mapOf("singer-songwriter" to 3, "folk pop" to 7),
    "The Lantern Choir" to mapOf("folk" to 9, "choral" to 4),
    "Kite Theory" to mapOf("electronic" to 8, "ambient" to 2),
)

fun Route.musicBrainz(catalog: Catalog) {
    get("/ws/2/artist") {
        val query = call.request.queryParameters["query"].orEmpty()
        // Only the artist:"..." field search that the app sends; the name matches as a phrase.
        val name = Regex("artist:\"([^\"]*)\"").find(query)?.groupValues?.get(1).orEmpty()
        val found = catalog.artists.filter { name.isNotBlank() && it.name.contains(name, ignoreCase = true) }
        val artists = found.map { a ->
            j(
                "id" to a.id,
                "name" to a.name,
                "score" to if (a.name.equals(name, ignoreCase = true)) 100 else 80,
                "tags" to TAGS[a.name].orEmpty().map { (tag, count) -> j("count" to count, "name" to tag) },
            )
        }
        call.respondText(j("count" to artists.size, "artists" to artists).toString(), ContentType.Application.Json)
    }
}
