// Stand-in for YouTube Music's InnerTube API (/youtubei/v1/...): answers browse, search,
// suggestions, next, player, likes, playlist edits, subscriptions and the account menu in the
// renderer shapes the service uses, computed from the catalogue and the request. Signed-in calls
// need the account's cookie with a valid SAPISID hash; edits change the account's state.
package com.dorvavik.florobeat.standin

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** An HTTP error answer. */
class Refused(val code: Int, message: String) : Exception(message)

class InnerTubeStandIn(private val c: Catalog, private val base: String) {
    private val serial = AtomicInteger()

    /** One request: the endpoint path after /youtubei/v1/, its query, JSON body and whether it is signed in. */
    fun handle(endpoint: String, query: Map<String, String>, body: JsonObject, signedIn: Boolean): JsonObject = synchronized(c) {
        fun account() { if (!signedIn) throw Refused(401, "sign-in required") }
        val reply = when (endpoint) {
            "visitor_id" -> j()
            "account/account_menu" -> accountMenu(signedIn)
            "browse" -> query["continuation"]?.let { browseMore(it, signedIn) } ?: browse(body.str("browseId").orEmpty(), body.str("params"), signedIn)
            "search" -> query["continuation"]?.let { searchMore(it) } ?: search(body.str("query").orEmpty(), body.str("params"))
            "music/get_search_suggestions" -> suggestions(body.str("input").orEmpty())
            "next" -> next(body.str("videoId"), body.str("playlistId"))
            "player" -> player(body.str("videoId").orEmpty(), signedIn)
            "like/like", "like/dislike", "like/removelike" -> { account(); rate(endpoint.substringAfter('/'), body) }
            "browse/edit_playlist" -> { account(); editPlaylist(body) }
            "playlist/create" -> { account(); createPlaylist(body) }
            "playlist/delete" -> { account(); deletePlaylist(body.str("playlistId").orEmpty()) }
            "subscription/subscribe", "subscription/unsubscribe" -> {
                account()
                val ids = body.at("channelIds").strs
                c.account.subscriptions.removeAll(ids)
                if (endpoint.endsWith("/subscribe")) c.account.subscriptions.addAll(0, ids)
                j()
            }
            else -> throw Refused(404, "no endpoint $endpoint")
        }
        val context = (reply["responseContext"] as? JsonObject).orEmpty() + ("visitorData" to el(visitor(body)))
        JsonObject(reply + ("responseContext" to JsonObject(context)))
    }

    /** The caller's visitor data, or new visitor data for a caller that has none yet. */
    private fun visitor(body: JsonObject) =
        body.str("context", "client", "visitorData") ?: "Cgt" + Base64.getUrlEncoder().withoutPadding()
            .encodeToString("visitor-${serial.incrementAndGet()}".toByteArray())

    /** Whether [cookie] and [authorization] prove the account's session, as the service checks them. */
    fun signedIn(cookie: String?, authorization: String?, origin: String?): Boolean {
        if (cookie == null || authorization == null || !cookie.contains("SAPISID=${c.sapisid}")) return false
        val (ts, hash) = authorization.removePrefix("SAPISIDHASH ").split('_').takeIf { it.size == 2 } ?: return false
        return sha1("$ts ${c.sapisid} ${origin ?: "https://music.youtube.com"}") == hash
    }

    // ---- renderer pieces ----

    private fun runs(vararg r: JsonObject) = j("runs" to r.toList())
    private fun run(text: String, nav: JsonObject? = null) = j("text" to text, "navigationEndpoint" to nav)
    private fun text(t: String) = runs(run(t))
    private fun browseEp(id: String, pageType: String? = null, params: String? = null) = j(
        "browseEndpoint" to j(
            "browseId" to id, "params" to params,
            "browseEndpointContextSupportedConfigs" to pageType?.let {
                j("browseEndpointContextMusicConfig" to j("pageType" to "MUSIC_PAGE_TYPE_$it"))
            },
        ),
    )
    private fun watchEp(videoId: String, playlistId: String? = null) =
        j("watchEndpoint" to j("videoId" to videoId, "playlistId" to playlistId))
    /**
     * Thumbnail URLs point at this server under /thumb, not at the service's image hosts.
     */
    private fun thumbs(id: String) =
        j("thumbnails" to listOf(120, 544).map { s -> j("url" to "$base/thumb/$id=w$s-h$s", "width" to s, "height" to s) })
    private fun thumb(id: String) = j("musicThumbnailRenderer" to j("thumbnail" to thumbs(id)))
    private fun flex(vararg r: JsonObject) = j("musicResponsiveListItemFlexColumnRenderer" to j("text" to runs(*r)))
    private fun dot() = run(" • ")
    private fun duration(s: Int) = "%d:%02d".format(s / 60, s % 60)

    private fun artistRun(a: Artist) = run(a.name, browseEp(a.id, "ARTIST"))
    private fun albumRun(al: Album) = run(al.title, browseEp(al.id, "ALBUM"))
    private fun playlistEp(p: Playlist) = browseEp("VL${p.id}", "PLAYLIST")

    private fun songRow(t: Track, setVideoId: String? = null) = j(
        "musicResponsiveListItemRenderer" to j(
            "thumbnail" to thumb(c.albumOf(t).id),
            "flexColumns" to listOf(
                flex(run(t.title, watchEp(t.id))),
                flex(artistRun(c.artistOf(t)), dot(), albumRun(c.albumOf(t))),
            ),
            "fixedColumns" to listOf(j("musicResponsiveListItemFixedColumnRenderer" to j("text" to text(duration(t.seconds))))),
            "playlistItemData" to j("videoId" to t.id, "playlistSetVideoId" to setVideoId),
            "badges" to if (t.explicit) listOf(j("musicInlineBadgeRenderer" to j("icon" to j("iconType" to "MUSIC_EXPLICIT_BADGE")))) else null,
        ),
    )

    private fun pageRow(title: String, subtitle: List<JsonObject>, thumbId: String, nav: JsonObject) = j(
        "musicResponsiveListItemRenderer" to j(
            "thumbnail" to thumb(thumbId),
            "flexColumns" to listOf(flex(run(title)), flex(*subtitle.toTypedArray())),
            "navigationEndpoint" to nav,
        ),
    )

    private fun card(title: String, subtitle: List<JsonObject>, thumbId: String, nav: JsonObject) = j(
        "musicTwoRowItemRenderer" to j(
            "title" to runs(run(title, nav)),
            "subtitle" to j("runs" to subtitle),
            "thumbnailRenderer" to thumb(thumbId),
            "navigationEndpoint" to nav,
        ),
    )

    private fun albumSubtitle(al: Album) = listOf(run(al.kind), dot(), artistRun(c.artist(al.artist)!!), dot(), run(al.year))
    private fun playlistSubtitle(p: Playlist) = listOf(run("Playlist"), dot(), run(p.author), dot(), run("${p.entries.size} songs"))
    private fun albumCard(al: Album) = card(al.title, albumSubtitle(al), al.id, browseEp(al.id, "ALBUM"))
    private fun playlistCard(p: Playlist) = card(p.title, playlistSubtitle(p), p.id, playlistEp(p))
    private fun artistCard(a: Artist) = card(a.name, listOf(run(a.subscribers)), a.id, browseEp(a.id, "ARTIST"))
    private fun albumRow(al: Album) = pageRow(al.title, albumSubtitle(al), al.id, browseEp(al.id, "ALBUM"))
    private fun playlistRow(p: Playlist) = pageRow(p.title, playlistSubtitle(p), p.id, playlistEp(p))
    private fun artistRow(a: Artist) = pageRow(a.name, listOf(run("Artist"), dot(), run(a.subscribers)), a.id, browseEp(a.id, "ARTIST"))
    private fun moodButton(m: Mood) = j(
        "musicNavigationButtonRenderer" to j(
            "buttonText" to text(m.title),
            "solid" to j("leftStripeColor" to m.color),
            "clickCommand" to browseEp("FEmusic_moods_and_genres_category", params = encode(m.title)),
        ),
    )

    private fun continuations(token: String?) = token?.let { listOf(j("nextContinuationData" to j("continuation" to it))) }
    private fun carousel(title: String, items: List<JsonObject>) = j(
        "musicCarouselShelfRenderer" to j(
            "header" to j("musicCarouselShelfBasicHeaderRenderer" to j("title" to text(title))),
            "contents" to items,
        ),
    )
    private fun shelf(title: String, items: List<JsonObject>, next: String? = null) =
        j("musicShelfRenderer" to j("title" to text(title), "contents" to items, "continuations" to continuations(next)))
    private fun grid(title: String, items: List<JsonObject>) =
        j("gridRenderer" to j("header" to j("gridHeaderRenderer" to j("title" to text(title))), "items" to items))
    private fun sectionList(sections: List<JsonObject>, next: String? = null) =
        j("sectionListRenderer" to j("contents" to sections, "continuations" to continuations(next)))
    private fun singleColumn(sections: List<JsonObject>, next: String? = null, header: JsonObject? = null) = j(
        "contents" to j("singleColumnBrowseResultsRenderer" to j("tabs" to listOf(j("tabRenderer" to j("content" to sectionList(sections, next)))))),
        "header" to header,
    )
    private fun twoColumn(header: JsonObject, shelves: List<JsonObject>) = j(
        "contents" to j(
            "twoColumnBrowseResultsRenderer" to j(
                "tabs" to listOf(j("tabRenderer" to j("content" to sectionList(listOf(header))))),
                "secondaryContents" to sectionList(shelves),
            ),
        ),
    )

    // ---- continuation tokens: opaque to the client, "kind|key|offset" here ----

    private fun encode(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
    private fun token(kind: String, key: String, offset: Int) = encode("$kind|$key|$offset")
    private fun untoken(t: String): Triple<String, String, Int> {
        val parts = runCatching { String(Base64.getUrlDecoder().decode(t)).split('|') }.getOrNull()
        if (parts == null || parts.size != 3) throw Refused(400, "bad continuation")
        return Triple(parts[0], parts[1], parts[2].toInt())
    }

    /** One page of [all] from [offset], and the token of the next page when there is one. */
    private fun <T> page(all: List<T>, offset: Int, size: Int, kind: String, key: String): Pair<List<T>, String?> =
        all.drop(offset).take(size) to (offset + size).takeIf { it < all.size }?.let { token(kind, key, it) }

    // ---- browse ----

    private fun homeSections(): List<JsonObject> {
        val bySongPlays = c.songs.sortedByDescending { it.plays }
        return listOf(
            carousel("Quick picks", bySongPlays.take(8).map { songRow(it) }),
            carousel("Albums for you", c.albums.map(::albumCard)),
            carousel("Featured playlists", c.playlists.filterNot { it.owned }.map(::playlistCard)),
            carousel("Artists you might like", c.artists.map(::artistCard)),
        )
    }

    private fun browse(id: String, params: String?, signedIn: Boolean): JsonObject {
        fun account() { if (!signedIn) throw Refused(401, "sign-in required") }
        val byYear = c.albums.sortedByDescending { it.year }
        val topSongs = c.songs.sortedByDescending { it.plays }
        return when {
            id == "FEmusic_home" -> page(homeSections(), 0, HOME_PAGE, "home", "").let { (s, next) -> singleColumn(s, next) }
            id == "FEmusic_new_releases" -> singleColumn(listOf(grid("New albums & singles", byYear.map(::albumCard))))
            id == "FEmusic_charts" -> singleColumn(listOf(
                carousel("Top songs", topSongs.map { songRow(it) }),
                carousel("Top artists", c.artists.map(::artistCard)),
            ))
            id == "FEmusic_explore" -> singleColumn(listOf(
                carousel("New albums & singles", byYear.map(::albumCard)),
                carousel("Trending", topSongs.take(5).map { songRow(it) }),
            ))
            id == "FEmusic_moods_and_genres" ->
                singleColumn(c.moods.groupBy { it.section }.map { (section, moods) -> grid(section, moods.map(::moodButton)) })
            id == "FEmusic_moods_and_genres_category" -> {
                val mood = c.moods.firstOrNull { encode(it.title) == params } ?: throw Refused(404, "no such mood")
                singleColumn(
                    listOf(carousel("Featured playlists", mood.playlists.mapNotNull(c::playlist).map(::playlistCard))),
                    header = j("musicHeaderRenderer" to j("title" to text(mood.title))),
                )
            }
            id == "FEmusic_history" -> { account(); singleColumn(listOf(shelf("Today", c.account.history.mapNotNull(c::song).map { songRow(it) }))) }
            id == "FEmusic_liked_playlists" -> {
                account()
                val liked = card("Liked Music", listOf(run("Auto playlist")), "LM", browseEp("VLLM", "PLAYLIST"))
                val mine = c.playlists.filter { it.owned || it.id in c.account.savedPlaylists }
                singleColumn(listOf(grid("Playlists", listOf(liked) + mine.map(::playlistCard))))
            }
            id == "FEmusic_liked_albums" -> { account(); singleColumn(listOf(grid("Albums", c.account.savedAlbums.mapNotNull(c::album).map(::albumCard)))) }
            id == "FEmusic_library_corpus_artists" ->
                { account(); singleColumn(listOf(shelf("Artists", c.account.subscriptions.mapNotNull(c::artist).map(::artistRow)))) }
            id == "VLLM" || id == "LM" -> { account(); likedPage() }
            id.startsWith("MPREb_") -> albumPage(c.album(id) ?: throw Refused(404, "no album $id"), signedIn)
            id.startsWith("UC") -> artistPage(c.artist(id) ?: throw Refused(404, "no artist $id"), signedIn)
            // An album's playlist id opens the album.
            else -> c.playlist(id)?.let { playlistPage(it, signedIn) }
                ?: albumPage(c.album(id.removePrefix("VL")) ?: throw Refused(404, "no page $id"), signedIn)
        }
    }

    private fun browseMore(t: String, signedIn: Boolean): JsonObject {
        val (kind, key, offset) = untoken(t)
        return when (kind) {
            "home" -> page(homeSections(), offset, HOME_PAGE, kind, key).let { (s, next) ->
                j("continuationContents" to j("sectionListContinuation" to j("contents" to s, "continuations" to continuations(next))))
            }
            "pl" -> {
                val (rows, next) = page(entriesOf(key, signedIn), offset, SONG_PAGE, kind, key)
                j("continuationContents" to j("musicPlaylistShelfContinuation" to j("contents" to rows, "continuations" to continuations(next))))
            }
            else -> throw Refused(400, "bad continuation")
        }
    }

    /** The song rows of a playlist ("LM" for liked music), each with its set id. */
    private fun entriesOf(playlistId: String, signedIn: Boolean): List<JsonObject> {
        if (playlistId == "LM") {
            if (!signedIn) throw Refused(401, "sign-in required")
            return c.account.liked.mapNotNull(c::song).map { songRow(it, "LM-${it.id}") }
        }
        val p = c.playlist(playlistId) ?: throw Refused(404, "no playlist $playlistId")
        return p.entries.mapNotNull { e -> c.song(e.videoId)?.let { songRow(it, e.setVideoId) } }
    }

    private fun saveButton(playlistId: String, saved: Boolean) = j(
        "toggleButtonRenderer" to j(
            "isToggled" to saved,
            "defaultServiceEndpoint" to j("likeEndpoint" to j("status" to "LIKE", "target" to j("playlistId" to playlistId))),
            "toggledServiceEndpoint" to j("likeEndpoint" to j("status" to "INDIFFERENT", "target" to j("playlistId" to playlistId))),
        ),
    )

    private fun header(title: String, subtitle: List<JsonObject>, strapline: JsonObject?, thumbId: String, second: String, description: String?, buttons: List<JsonObject>) = j(
        "musicResponsiveHeaderRenderer" to j(
            "title" to text(title),
            "subtitle" to j("runs" to subtitle),
            "straplineTextOne" to strapline?.let { runs(it) },
            "thumbnail" to thumb(thumbId),
            "secondSubtitle" to text(second),
            "description" to description?.let { j("musicDescriptionShelfRenderer" to j("description" to text(it))) },
            "buttons" to buttons,
        ),
    )

    private fun albumPage(al: Album, signedIn: Boolean): JsonObject {
        val tracks = c.tracksOf(al)
        val saved = signedIn && al.id in c.account.savedAlbums
        val head = header(
            al.title, listOf(run(al.kind), dot(), run(al.year)), artistRun(c.artist(al.artist)!!), al.id,
            "${tracks.size} songs • ${tracks.sumOf { it.seconds } / 60} minutes", null, listOf(saveButton(al.playlistId, saved)),
        )
        return twoColumn(head, listOf(shelf("", tracks.map { songRow(it) })))
    }

    private fun playlistPage(p: Playlist, signedIn: Boolean): JsonObject {
        if (p.owned && !signedIn && p.privacy == "PRIVATE") throw Refused(401, "private playlist")
        val (rows, next) = page(entriesOf(p.id, signedIn), 0, SONG_PAGE, "pl", p.id)
        val saved = signedIn && p.id in c.account.savedPlaylists
        val inner = header(
            p.title, listOf(run("Playlist"), dot(), run(p.privacy.lowercase().replaceFirstChar { it.uppercase() })),
            run(p.author), p.id, "${p.entries.size} songs", "Songs picked by ${p.author}.",
            if (p.owned) emptyList() else listOf(saveButton(p.id, saved)),
        )
        val head = if (p.owned && signedIn) j(
            "musicEditablePlaylistDetailHeaderRenderer" to j(
                "header" to inner,
                "editHeader" to j("musicPlaylistEditHeaderRenderer" to j("title" to text(p.title), "privacy" to p.privacy)),
                "playlistId" to p.id,
            ),
        ) else inner
        val shelves = mutableListOf(j("musicPlaylistShelfRenderer" to j("playlistId" to p.id, "contents" to rows, "continuations" to continuations(next))))
        if (p.owned && signedIn) {
            // Suggestions: songs of the playlist's artists (then any) not in it yet.
            val inIt = p.entries.map { it.videoId }.toSet()
            val artists = inIt.mapNotNull(c::song).map { c.artistOf(it).id }.toSet()
            val picks = c.songs.filter { it.id !in inIt }.sortedByDescending { c.artistOf(it).id in artists }.take(3)
            shelves += shelf("Suggestions", picks.map { songRow(it) })
        }
        return twoColumn(head, shelves)
    }

    private fun likedPage(): JsonObject {
        val (rows, next) = page(entriesOf("LM", true), 0, SONG_PAGE, "pl", "LM")
        val head = header("Liked Music", listOf(run("Auto playlist")), run(c.account.name), "LM", "${c.account.liked.size} songs", null, emptyList())
        return twoColumn(head, listOf(j("musicPlaylistShelfRenderer" to j("playlistId" to "LM", "contents" to rows, "continuations" to continuations(next)))))
    }

    private fun artistPage(a: Artist, signedIn: Boolean): JsonObject {
        val albums = c.albums.filter { it.artist == a.id }
        val songs = albums.flatMap(c::tracksOf).sortedByDescending { it.plays }
        val head = j(
            "musicImmersiveHeaderRenderer" to j(
                "title" to text(a.name),
                "description" to text(a.description),
                "thumbnail" to thumb(a.id),
                "subscriptionButton" to j(
                    "subscribeButtonRenderer" to j(
                        "channelId" to a.id,
                        "subscribed" to (signedIn && a.id in c.account.subscriptions),
                        "subscriberCountText" to text(a.subscribers.substringBefore(' ')),
                    ),
                ),
                "monthlyListenerCount" to text(a.monthly),
            ),
        )
        val featuredOn = c.playlists.filter { p -> !p.owned && p.entries.any { e -> songs.any { it.id == e.videoId } } }
        return singleColumn(
            listOfNotNull(
                shelf("Top songs", songs.take(5).map { songRow(it) }),
                carousel("Albums", albums.filter { it.kind == "Album" }.map(::albumCard)),
                carousel("Singles & EPs", albums.filter { it.kind != "Album" }.map(::albumCard)),
                carousel("Featured on", featuredOn.map(::playlistCard)),
                carousel("Fans might also like", c.artists.filter { it.id != a.id }.map(::artistCard)),
                j("musicDescriptionShelfRenderer" to j("header" to text("About"), "description" to text(a.description))),
            ).filter { s -> s.at("musicCarouselShelfRenderer", "contents").let { it == null || (it as JsonArray).isNotEmpty() } },
            header = head,
        )
    }

    // ---- search ----

    private fun words(s: String) = s.lowercase().split(Regex("\\W+")).filter { it.isNotBlank() }
    // A real catalogue answers "<artist> popular songs" with the artist's songs: words found nowhere in
    // what search looks at are left out, and a query of such words alone finds nothing. "the" says
    // nothing of an artist either, so "The Weeknd hits" doesn't find The Lantern Choir.
    private fun matches(query: String, vararg fields: String): Boolean {
        val hay = fields.joinToString(" ").lowercase()
        val known = (c.songs.map { it.title } + c.albums.map { it.title } + c.artists.map { it.name } +
            c.playlists.filter { !it.owned }.flatMap { listOf(it.title, it.author) }).joinToString(" ").lowercase()
        return words(query).filter { it != "the" && known.contains(it) }.let { w -> w.isNotEmpty() && w.all { hay.contains(it) } }
    }

    /** Which chip [params] names: the field number inside the filter message (1 songs, 3 albums, 4 artists, 5 playlists). */
    private fun filterOf(params: String?): Int {
        val bytes = params?.let { runCatching { Base64.getDecoder().decode(it.replace("%3D", "=")) }.getOrNull() } ?: return 0
        val i = (0 until bytes.size - 3).firstOrNull { bytes[it] == 0x8A.toByte() && bytes[it + 1] == 0x01.toByte() } ?: return 0
        return (bytes[i + 3].toInt() and 0xFF) shr 3
    }

    private fun hits(query: String, filter: Int): List<JsonObject> = when (filter) {
        1 -> c.songs.filter { matches(query, it.title, c.artistOf(it).name, c.albumOf(it).title) }.map { songRow(it) }
        2 -> c.videos.filter { matches(query, it.title, c.artistOf(it).name) }.map { songRow(it) }
        3 -> c.albums.filter { matches(query, it.title, c.artist(it.artist)!!.name) }.map(::albumRow)
        4 -> c.artists.filter { matches(query, it.name) }.map(::artistRow)
        5 -> c.playlists.filter { !it.owned && matches(query, it.title, it.author) }.map(::playlistRow)
        else -> emptyList()
    }

    private fun search(query: String, params: String?): JsonObject {
        val filter = filterOf(params)
        val sections = if (filter == 0) {
            val shelves = listOf(1 to "Songs", 2 to "Videos", 3 to "Albums", 4 to "Artists", 5 to "Community playlists")
                .mapNotNull { (f, title) -> hits(query, f).takeIf { it.isNotEmpty() }?.let { shelf(title, it.take(3)) } }
            listOfNotNull(topResult(query)) + shelves
        } else {
            val (rows, next) = page(hits(query, filter), 0, SEARCH_PAGE, "search", "$filter:$query")
            if (rows.isEmpty()) emptyList() else listOf(shelf(FILTER_TITLES[filter] ?: "Results", rows, next))
        }
        return j("contents" to j("tabbedSearchResultsRenderer" to j("tabs" to listOf(j("tabRenderer" to j("content" to sectionList(sections)))))))
    }

    /** The top card: an artist whose name matches, else the most played matching song. */
    private fun topResult(query: String): JsonObject? {
        fun card(title: String, sub: List<JsonObject>, thumbId: String, nav: JsonObject) = j(
            "musicCardShelfRenderer" to j(
                "header" to j("musicCardShelfHeaderBasicRenderer" to j("title" to text("Top result"))),
                "title" to runs(run(title, nav)),
                "subtitle" to j("runs" to sub),
                "thumbnail" to thumb(thumbId),
            ),
        )
        val artist = c.artists.firstOrNull { matches(query, it.name) }
        val song = c.songs.filter { matches(query, it.title, c.artistOf(it).name) }.maxByOrNull { it.plays }
        return when {
            artist != null -> card(artist.name, listOf(run("Artist"), dot(), run(artist.subscribers)), artist.id, browseEp(artist.id, "ARTIST"))
            song != null -> card(
                song.title, listOf(run("Song"), dot(), artistRun(c.artistOf(song)), dot(), albumRun(c.albumOf(song))),
                c.albumOf(song).id, watchEp(song.id),
            )
            else -> null
        }
    }

    private fun searchMore(t: String): JsonObject {
        val (kind, key, offset) = untoken(t)
        if (kind != "search") throw Refused(400, "bad continuation")
        val filter = key.substringBefore(':').toInt()
        val (rows, next) = page(hits(key.substringAfter(':'), filter), offset, SEARCH_PAGE, kind, key)
        return j("continuationContents" to j("musicShelfContinuation" to j("contents" to rows, "continuations" to continuations(next))))
    }

    private fun suggestions(input: String): JsonObject {
        val q = input.trim().lowercase()
        val names = (c.artists.map { it.name } + c.albums.map { it.title } + c.songs.map { it.title }).distinct()
        val texts = names.filter { it.lowercase().startsWith(q) } + names.filter { !it.lowercase().startsWith(q) && it.lowercase().contains(q) }
        val suggestions = texts.take(5).map { s ->
            j(
                "searchSuggestionRenderer" to j(
                    "suggestion" to text(s.lowercase()),
                    "navigationEndpoint" to j("searchEndpoint" to j("query" to s.lowercase())),
                ),
            )
        }
        val media = hits(q, 4).take(1) + hits(q, 1).take(3) + hits(q, 3).take(1)
        val sections = listOf(suggestions, media).filter { it.isNotEmpty() }
            .map { j("searchSuggestionsSectionRenderer" to j("contents" to it)) }
        return j("contents" to sections)
    }

    // ---- watch: next, player ----

    private fun next(videoId: String?, playlistId: String?): JsonObject {
        val seed = videoId?.let(c::song)
        val list = when {
            playlistId != null && !playlistId.startsWith("RD") ->
                if (playlistId == "LM") c.account.liked.mapNotNull(c::song)
                else c.playlist(playlistId)?.entries?.mapNotNull { c.song(it.videoId) } ?: c.album(playlistId)?.let(c::tracksOf)
            seed != null -> {
                // A radio: the seed, its artist's other songs, then the rest by plays.
                val artist = c.artistOf(seed).id
                listOf(seed) + c.songs.filter { it != seed }.sortedWith(compareByDescending<Track> { c.artistOf(it).id == artist }.thenByDescending { it.plays })
            }
            else -> null
        } ?: throw Refused(404, "nothing to play")
        val pid = playlistId ?: "RDAMVM$videoId"
        val items = list.map { t ->
            j(
                "playlistPanelVideoRenderer" to j(
                    "videoId" to t.id,
                    "title" to text(t.title),
                    "longBylineText" to runs(artistRun(c.artistOf(t)), dot(), albumRun(c.albumOf(t)), dot(), run(c.albumOf(t).year)),
                    "lengthText" to text(duration(t.seconds)),
                    "thumbnail" to thumbs(c.albumOf(t).id),
                    "navigationEndpoint" to watchEp(t.id, pid),
                ),
            )
        }
        val panel = j("playlistPanelRenderer" to j("playlistId" to pid, "contents" to items))
        return j(
            "contents" to j(
                "singleColumnMusicWatchNextResultsRenderer" to j(
                    "tabbedRenderer" to j(
                        "watchNextTabbedResultsRenderer" to j(
                            "tabs" to listOf(j("tabRenderer" to j("content" to j("musicQueueRenderer" to j("content" to panel))))),
                        ),
                    ),
                ),
            ),
        )
    }

    /**
     * The answer ignores the client named in the request's context, while the service shapes it
     * per client, for instance in whether formats come behind a signature cipher.
     */
    private fun player(videoId: String, signedIn: Boolean): JsonObject {
        val t = c.song(videoId)
            ?: return j("playabilityStatus" to j("status" to "ERROR", "reason" to "Video unavailable"))
        // The service keeps a signed-in listener's history from what they play.
        if (signedIn) c.account.history.apply { remove(t.id); add(0, t.id) }
        val expire = System.currentTimeMillis() / 1000 + 6 * 3600
        val formats = MediaStandIn.FORMATS.map { f ->
            val target = "$base/videoplayback?id=${t.id}&itag=${f.itag}&expire=$expire"
            // The cipher's s is this signature reversed, where the service scrambles it with a
            // function from its player script.
            val sig = MediaStandIn.signature(t.id, f.itag, expire)
            j(
                "itag" to f.itag,
                "mimeType" to f.mime,
                "bitrate" to f.kbps * 1000 + 3000,
                "averageBitrate" to f.kbps * 1000,
                "audioQuality" to if (f.kbps >= 128) "AUDIO_QUALITY_MEDIUM" else "AUDIO_QUALITY_LOW",
                "approxDurationMs" to (MediaStandIn.SECONDS * 1000).toString(),
                "url" to if (t.ciphered) null else "$target&sig=$sig",
                "signatureCipher" to if (!t.ciphered) null else
                    "s=${sig.reversed()}&sp=sig&url=" + URLEncoder.encode(target, "UTF-8"),
            )
        }
        // The answer carries no playbackTracking URLs. The service records a signed-in listener's
        // history when the client reports playback through those URLs, whereas here the player
        // request alone records it.
        return j(
            "playabilityStatus" to j("status" to "OK"),
            "videoDetails" to j("videoId" to t.id, "title" to t.title, "author" to c.artistOf(t).name, "lengthSeconds" to t.seconds.toString()),
            "streamingData" to j("expiresInSeconds" to "21540", "adaptiveFormats" to formats),
        )
    }

    // ---- account edits ----

    private fun accountMenu(signedIn: Boolean) = j(
        "responseContext" to j("mainAppWebResponseContext" to j("loggedOut" to !signedIn, "datasyncId" to if (signedIn) c.account.datasyncId else null)),
        "actions" to if (!signedIn) null else listOf(
            j("openPopupAction" to j("popup" to j("multiPageMenuRenderer" to j("header" to j(
                "activeAccountHeaderRenderer" to j("accountName" to text(c.account.name), "channelHandle" to text("@testlistener")),
            ))))),
        ),
    )

    private fun rate(action: String, body: JsonObject): JsonObject {
        val videoId = body.str("target", "videoId")
        val playlistId = body.str("target", "playlistId")
        val add = action == "like"
        when {
            videoId != null -> {
                c.account.liked.apply { remove(videoId); if (add) add(0, videoId) }
                c.account.disliked.apply { remove(videoId); if (action == "dislike") add(videoId) }
            }
            playlistId != null -> {
                val album = c.album(playlistId)
                val list = if (album != null) c.account.savedAlbums else c.account.savedPlaylists
                val id = album?.id ?: c.playlist(playlistId)?.id ?: throw Refused(404, "no playlist $playlistId")
                list.apply { remove(id); if (add) add(0, id) }
            }
            else -> throw Refused(400, "no target")
        }
        return j()
    }

    private fun ownedPlaylist(id: String) =
        c.playlist(id)?.takeIf { it.owned } ?: throw Refused(404, "no playlist of yours: $id")

    private fun editPlaylist(body: JsonObject): JsonObject {
        val p = ownedPlaylist(body.str("playlistId").orEmpty())
        val added = mutableListOf<JsonObject>()
        for (a in (body["actions"] as? JsonArray).orEmpty()) {
            when (a.str("action")) {
                "ACTION_ADD_VIDEO" -> {
                    val v = a.str("addedVideoId")?.takeIf { c.song(it) != null } ?: throw Refused(400, "unknown video")
                    val e = Entry(v, "${p.id}-s${serial.incrementAndGet()}")
                    p.entries += e
                    added += j("playlistEditVideoAddedResultData" to j("videoId" to v, "setVideoId" to e.setVideoId))
                }
                "ACTION_REMOVE_VIDEO" -> p.entries.removeAll { it.setVideoId == a.str("setVideoId") }
                "ACTION_SET_PLAYLIST_NAME" -> p.title = a.str("playlistName")?.takeIf { it.isNotBlank() } ?: throw Refused(400, "blank name")
                else -> throw Refused(400, "unknown action ${a.str("action")}")
            }
        }
        return j("status" to "STATUS_SUCCEEDED", "playlistEditResults" to added)
    }

    private fun createPlaylist(body: JsonObject): JsonObject {
        val title = body.str("title")?.takeIf { it.isNotBlank() } ?: throw Refused(400, "no title")
        val id = "PLstandinNew%06d".format(serial.incrementAndGet())
        val videos = body.at("videoIds").strs.filter { c.song(it) != null }
        c.playlists += Playlist(id, title, c.account.name, videos, owned = true, privacy = body.str("privacyStatus") ?: "PRIVATE")
        return j("playlistId" to id)
    }

    private fun deletePlaylist(id: String): JsonObject {
        c.playlists.remove(ownedPlaylist(id))
        return j()
    }

    private fun sha1(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * These page sizes are far smaller than the service's, whose playlist pages hold a hundred
     * songs, so a small catalogue still spans several pages.
     */
    companion object {
        const val HOME_PAGE = 3
        const val SONG_PAGE = 5
        const val SEARCH_PAGE = 3
        val FILTER_TITLES = mapOf(1 to "Songs", 3 to "Albums", 4 to "Artists", 5 to "Community playlists")
    }
}
