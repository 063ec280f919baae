/*
 * Reads YouTube Music pages and applies account edits by posting JSON bodies through Innertube,
 * then walking the replies with the path helpers (at, objects, runsText, str) and turning rows
 * into songs, browse items and shelves with songFrom, browseItemFrom and shelvesOf. Listing calls
 * hand back a continuation token with their rows, and passing it to the matching call (homeMore,
 * searchMore, moreSongs) fetches the next page through the shared more helper. Playlist edits
 * share editPlaylist, which turns any reply without a succeeded status into an exception. Each
 * public call runs its work inside call, directly or through another call, so thrown errors end up
 * as failed Results. The object keeps no state of its own; syncLikedMusic is the one call that
 * writes elsewhere, into LikedSongsStore.
 */
package com.dorvavik.florobeat.data

import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.innertube.at
import com.dorvavik.florobeat.data.innertube.browseItemFrom
import com.dorvavik.florobeat.data.innertube.continuation
import com.dorvavik.florobeat.data.innertube.objects
import com.dorvavik.florobeat.data.innertube.runsText
import com.dorvavik.florobeat.data.innertube.sectionList
import com.dorvavik.florobeat.data.innertube.shelvesOf
import com.dorvavik.florobeat.data.innertube.songFrom
import com.dorvavik.florobeat.data.innertube.str
import com.dorvavik.florobeat.data.innertube.thumbOf
import com.dorvavik.florobeat.data.model.HomeFeed
import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.LibraryPage
import com.dorvavik.florobeat.data.model.LibraryState
import com.dorvavik.florobeat.data.model.LikeStatus
import com.dorvavik.florobeat.data.model.MoodGenre
import com.dorvavik.florobeat.data.model.PageSection
import com.dorvavik.florobeat.data.model.PlaylistPrivacy
import com.dorvavik.florobeat.data.model.SearchFilter
import com.dorvavik.florobeat.data.model.SearchResult
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.SubscriptionState
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * YouTube Music's catalogue, search and the signed-in library, read through [Innertube] and parsed
 * into the model. Every call returns a [Result]; failures are logged and returned, never thrown.
 */
object YtMusicRepository {
    /** Pages whose shelves are mixed into the home feed after its own ones. */
    val HOME_SUPPLEMENT_BROWSE_IDS = listOf("FEmusic_new_releases", "FEmusic_charts")

    /** A playlist's or album's songs and its header details; later pages come from [moreSongs]. */
    data class SongsPage(
        val songs: List<Song>,
        val continuation: String? = null,
        val header: Header? = null,
        val description: String? = null,
        /** Whether the signed-in user owns the playlist; null for albums. */
        val owned: Boolean? = null,
        val suggested: List<Song> = emptyList(),
        val library: LibraryState? = null,
    )

    /**
     * The subtitle here is already joined by browseSongs from the page's subtitle and the first
     * part of its second subtitle.
     */
    data class Header(val title: String, val subtitle: String, val thumbnailUrl: String?)

    /**
     * The songs come from the page's first plain shelf and the sections from its carousel shelves;
     * the two count fields are null rather than blank when the reply lacks them.
     */
    data class ArtistPage(
        val name: String,
        val thumbnailUrl: String?,
        val description: String?,
        val subscriberCountText: String?,
        val monthlyListenerCount: String?,
        val subscription: SubscriptionState?,
        val songs: List<Song>,
        val sections: List<PageSection>,
    )

    /** Search rows; [continuation] loads the next page (filtered searches only). */
    data class SearchPage(val rows: List<SearchResult>, val continuation: String? = null)

    // The service's search-chip params, as its web client sends them.
    private val FILTER_PARAMS = mapOf(
        SearchFilter.SONGS to "EgWKAQIIAWoKEAkQBRAKEAMQBA==",
        SearchFilter.ALBUMS to "EgWKAQIYAWoKEAkQBRAKEAMQBA==",
        SearchFilter.ARTISTS to "EgWKAQIgAWoKEAkQBRAKEAMQBA==",
        SearchFilter.PLAYLISTS to "EgeKAQQoAEABagoQAxAEEAoQCRAF",
    )

    // ---- home, explore, library ----

    suspend fun home(): Result<HomeFeed> = call("home") {
        // The continuation read from this list is the token homeMore takes for the next page.
        val list = browse("FEmusic_home").sectionList()
        HomeFeed(shelvesOf(list.objects("contents")), list.continuation())
    }

    /** The home feed's next page. */
    suspend fun homeMore(continuation: String): Result<HomeFeed> = call("home more") {
        // Continuation replies carry their shelves under continuationContents instead of the tab
        // layout, so the list is read from there; its own token leads to the page after this one.
        val list = more("browse", continuation).at("continuationContents", "sectionListContinuation")
        HomeFeed(shelvesOf(list.objects("contents")), list.continuation())
    }

    /**
     * The id is posted as given, so the caller chooses the page; it also goes into the log label
     * so failures of different pages can be told apart.
     */
    suspend fun homeSupplement(browseId: String): Result<List<HomeShelf>> = call("home $browseId") {
        shelvesOf(browse(browseId).sectionList().objects("contents"))
    }

    /** The listening history's songs as one shelf (signed in only). */
    suspend fun homeRecentlyPlayed(): Result<HomeShelf> = history().map { shelves ->
        HomeShelf("Recently played", shelves.flatMap { it.items }.distinctBy { it.videoId })
    }

    /** The listening history, one shelf per period ("Today", ...). */
    suspend fun history(): Result<List<HomeShelf>> = call("history") {
        // Shelves keep the reply's order; homeRecentlyPlayed merges them and keeps each song's
        // first appearance.
        shelvesOf(browse("FEmusic_history").sectionList().objects("contents"))
    }

    /**
     * Parsed like the home feed, but no continuation is kept, so only the first page is returned.
     */
    suspend fun explore(): Result<List<HomeShelf>> = call("explore") {
        shelvesOf(browse("FEmusic_explore").sectionList().objects("contents"))
    }

    /**
     * Every grid's buttons are flattened into one list; buttons without a browse id are dropped,
     * since moodPage could not open them.
     */
    suspend fun moodsAndGenres(): Result<List<MoodGenre>> = call("moods") {
        browse("FEmusic_moods_and_genres").sectionList().objects("contents")
            .flatMap { it.objects("gridRenderer", "items") }
            .mapNotNull { it["musicNavigationButtonRenderer"] }
            .mapNotNull { b ->
                val id = b.str("clickCommand", "browseEndpoint", "browseId") ?: return@mapNotNull null
                // The params may be null; they are kept so moodPage can post them with the id.
                MoodGenre(b.runsText("buttonText"), id, b.str("clickCommand", "browseEndpoint", "params"))
            }
    }

    /**
     * Posts the browse id together with the params that moodsAndGenres saved.
     */
    suspend fun moodPage(mood: MoodGenre): Result<List<HomeShelf>> = call("mood ${mood.title}") {
        shelvesOf(browse(mood.browseId, mood.params).sectionList().objects("contents"))
    }

    /** The signed-in library as the shelves "Playlists", "Albums" and "Artists". */
    suspend fun library(): Result<LibraryPage> = call("library") {
        // The three pages are fetched at once; awaitAll keeps the listed order, so shelves always
        // come as Playlists, Albums, Artists, and a failure in any one cancels the others and
        // fails the whole call. Each page's shelves are flattened into a single row under its
        // title.
        coroutineScope {
            listOf(
                "Playlists" to "FEmusic_liked_playlists",
                "Albums" to "FEmusic_liked_albums",
                "Artists" to "FEmusic_library_corpus_artists",
            ).map { (title, id) ->
                async { HomeShelf(title, shelvesOf(browse(id).sectionList().objects("contents")).flatMap { it.items }) }
            }.awaitAll().let(::LibraryPage)
        }
    }

    // ---- search ----

    suspend fun search(query: String, filter: SearchFilter): Result<List<SearchResult>> =
        searchPage(query, filter).map { it.rows }

    suspend fun searchPage(query: String, filter: SearchFilter): Result<SearchPage> = call("search") {
        val body = buildJsonObject {
            put("query", query)
            // A filter with no entry in FILTER_PARAMS sends no params, so the search is
            // unfiltered.
            FILTER_PARAMS[filter]?.let { put("params", it) }
        }
        // Results sit in the first tab's section list; each section is either a top-result card or
        // a shelf of rows.
        val sections = Innertube.post("search", body)
            .at("contents", "tabbedSearchResultsRenderer", "tabs", 0, "tabRenderer", "content", "sectionListRenderer")
            .objects("contents")
        // A section holding a card yields at most its one top result and is not read as a shelf;
        // other sections yield every row that parses as a song or a browse item, and rows that fit
        // neither are dropped.
        val rows = sections.flatMap { s ->
            s["musicCardShelfRenderer"]?.let { listOfNotNull(topResult(it)) }
                ?: s.objects("musicShelfRenderer", "contents").mapNotNull(::resultFrom)
        }
        // The token comes from the first shelf that has one; with none, the page carries no
        // continuation.
        SearchPage(rows, sections.firstNotNullOfOrNull { it["musicShelfRenderer"]?.continuation() })
    }

    /** The next page of a filtered search. */
    suspend fun searchMore(continuation: String): Result<SearchPage> = call("search more") {
        // A continuation reply holds one shelf under musicShelfContinuation; its token chains to
        // the next page, and a null token ends paging.
        val shelf = more("search", continuation).at("continuationContents", "musicShelfContinuation")
        SearchPage(shelf.objects("contents").mapNotNull(::resultFrom), shelf.continuation())
    }

    /** Completions of what is typed. */
    suspend fun searchSuggestions(query: String): Result<List<String>> = call("suggestions") {
        // Completion text is joined from its runs; blank completions and items without a
        // suggestion renderer are dropped.
        suggestionItems(query).mapNotNull { it["searchSuggestionRenderer"]?.runsText("suggestion")?.ifBlank { null } }
    }

    /** The songs, artists and albums the suggestion box shows under the completions. */
    suspend fun searchTypeahead(query: String): Result<SearchPage> = call("typeahead") {
        // Typeahead rows carry no continuation; items that parse as neither a song nor a browse
        // item are dropped.
        SearchPage(suggestionItems(query).mapNotNull(::resultFrom))
    }

    /**
     * Both suggestion calls post this same request and flatten every section's contents, so each
     * call makes its own request.
     */
    private suspend fun suggestionItems(query: String): List<JsonObject> =
        Innertube.post("music/get_search_suggestions", buildJsonObject { put("input", query) })
            .objects("contents").flatMap { it.objects("searchSuggestionsSectionRenderer", "contents") }

    /**
     * A row is tried as a song first and only then as a browse item, so an item that parses as
     * both is always a Track.
     */
    private fun resultFrom(item: JsonObject): SearchResult? =
        songFrom(item)?.let { SearchResult.Track(it) } ?: browseItemFrom(item)?.let { SearchResult.Browse(it) }

    /** The "Top result" card: a song to play or a page to open. */
    private fun topResult(card: JsonElement): SearchResult? {
        // A card with no title runs yields no result.
        val title = card.objects("title", "runs").firstOrNull() ?: return null
        // The card reads like a row: its title run carries the link and its subtitle the details.
        val row = buildJsonObject {
            // Only what the row parsers read is copied: the thumbnail, title and subtitle as flex
            // columns, and the title run's link.
            putJsonObject("musicResponsiveListItemRenderer") {
                // A missing thumbnail becomes an empty object so the row keeps its shape.
                put("thumbnail", card.at("thumbnail") ?: JsonObject(emptyMap()))
                putJsonArray("flexColumns") {
                    // The title goes in the first column and the subtitle in the second, as in a
                    // list row.
                    add(buildJsonObject { putJsonObject("musicResponsiveListItemFlexColumnRenderer") { put("text", card.at("title")!!) } })
                    add(buildJsonObject { putJsonObject("musicResponsiveListItemFlexColumnRenderer") { put("text", card.at("subtitle") ?: JsonObject(emptyMap())) } })
                }
                // Without a link on the title run, the row carries no navigation endpoint.
                title.at("navigationEndpoint")?.let { put("navigationEndpoint", it) }
            }
        }
        // A song card becomes TopTrack rather than Track so callers can tell the top result apart;
        // otherwise it is a page to open.
        return songFrom(row)?.let { SearchResult.TopTrack(it) } ?: browseItemFrom(row)?.let { SearchResult.Browse(it) }
    }

    // ---- pages ----

    /** An album's or playlist's songs (first page) with its header, suggestions and library state. */
    suspend fun browseSongs(browseId: String): Result<SongsPage> = call("browse $browseId") {
        val page = browse(browseId)
        // The header is the first entry of the first tab's section list; an editable header wraps
        // it, otherwise it sits there directly.
        val headerSection = page.at("contents", "twoColumnBrowseResultsRenderer", "tabs", 0, "tabRenderer", "content", "sectionListRenderer", "contents", 0)
        val editable = headerSection?.at("musicEditablePlaylistDetailHeaderRenderer")
        // The editable wrapper's inner header is tried first; head stays null when neither form is
        // present.
        val head = editable?.at("header", "musicResponsiveHeaderRenderer") ?: headerSection?.at("musicResponsiveHeaderRenderer")
        val shelves = page.sectionList().objects("contents")
        // The first section holding a playlist shelf or a plain shelf is taken as the main song
        // list.
        val main = shelves.firstNotNullOfOrNull { it["musicPlaylistShelfRenderer"] ?: it["musicShelfRenderer"] }
        // The suggestions shelf is found by its title text, so it is only recognised when that
        // reads exactly "Suggestions".
        val suggestions = shelves.mapNotNull { it["musicShelfRenderer"] }.firstOrNull { it.runsText("title") == "Suggestions" }
        // The header's strapline is kept as the artist for rows that carry none.
        val artist = head.runsText("straplineTextOne")
        // The first toggle button among the header's buttons is taken as the save button; its like
        // target's playlist id and toggled state make up the library state.
        val saveButton = head.objects("buttons").firstNotNullOfOrNull { it["toggleButtonRenderer"] }
        SongsPage(
            // Album rows may leave the artist to the header.
            songs = main.objects("contents").mapNotNull(::songFrom).map { if (it.artist.isBlank()) it.copy(artist = artist) else it },
            continuation = main.continuation(),
            header = head?.let {
                // Only the text before the first " • " is kept: "20 songs • 1 hour" becomes "20
                // songs", and with the subtitle "Album • Artist" the header reads "Album • Artist
                // • 20 songs". Blank parts are filtered out so no stray separator appears.
                val count = it.runsText("secondSubtitle").substringBefore(" • ")
                Header(it.runsText("title"), listOf(it.runsText("subtitle"), count).filter(String::isNotBlank).joinToString(" • "), thumbOf(it.at("thumbnail")))
            },
            description = head.at("description", "musicDescriptionShelfRenderer", "description").runsText().ifBlank { null },
            owned = when {
                // An editable header is what marks the playlist as the user's own; ids with the
                // prefix below get null, the value the field keeps for albums, and anything else
                // false.
                editable != null -> true
                browseId.startsWith("MPREb") -> null
                else -> false
            },
            suggested = suggestions.objects("contents").mapNotNull(::songFrom),
            library = saveButton?.str("defaultServiceEndpoint", "likeEndpoint", "target", "playlistId")
                ?.let { LibraryState(it, saveButton.str("isToggled") == "true") },
        )
    }

    /** The next page of a playlist's songs. */
    suspend fun moreSongs(continuation: String): Result<SongsPage> = call("more songs") {
        // A continuation may come back as a playlist shelf or a plain shelf; the playlist form is
        // tried first.
        val shelf = more("browse", continuation).at("continuationContents").let {
            it?.at("musicPlaylistShelfContinuation") ?: it?.at("musicShelfContinuation")
        }
        // Only songs and the next token are filled; header, suggestions and library state stay at
        // their defaults, so callers keep those from the first page.
        SongsPage(shelf.objects("contents").mapNotNull(::songFrom), shelf.continuation())
    }

    suspend fun artistPage(browseId: String): Result<ArtistPage> = call("artist $browseId") {
        val page = browse(browseId)
        // The immersive header is tried first and the visual one second; with neither, head is
        // null.
        val head = page.at("header", "musicImmersiveHeaderRenderer") ?: page.at("header", "musicVisualHeaderRenderer")
        val sections = page.sectionList().objects("contents")
        // With no subscribe button, the subscription state below is null.
        val subscribe = head?.at("subscriptionButton", "subscribeButtonRenderer")
        // The header's description is used when non-blank, otherwise the first description shelf's
        // text. Subscription state is set only when the button carries a channel id, with
        // subscribed true only when its value reads "true".
        ArtistPage(
            name = head.runsText("title"),
            thumbnailUrl = thumbOf(head?.at("thumbnail")),
            description = head.runsText("description").ifBlank { null }
                ?: sections.firstNotNullOfOrNull { it["musicDescriptionShelfRenderer"]?.runsText("description") },
            subscriberCountText = subscribe.runsText("subscriberCountText").ifBlank { null },
            monthlyListenerCount = head.runsText("monthlyListenerCount").ifBlank { null },
            subscription = subscribe?.str("channelId")?.let { SubscriptionState(it, subscribe.str("subscribed") == "true") },
            songs = sections.firstNotNullOfOrNull { it["musicShelfRenderer"] }.objects("contents").mapNotNull(::songFrom),
            sections = shelvesOf(sections.filter { it.containsKey("musicCarouselShelfRenderer") }).map { PageSection(it.title, it.items) },
        )
    }

    /** What plays after [videoId]: a playlist's order, or a radio of similar songs when [playlistId] is null. */
    suspend fun upNext(videoId: String, playlistId: String? = null): Result<List<Song>> = call("next $videoId") {
        val body = buildJsonObject {
            put("videoId", videoId)
            // With no playlist id, one is built from the video id with a fixed prefix, giving the
            // radio case.
            put("playlistId", playlistId ?: "RDAMVM$videoId")
        }
        // The queue sits deep in the watch-next tabs; every entry with the requested video id is
        // filtered out, so the list holds only what follows it.
        Innertube.post("next", body)
            .at("contents", "singleColumnMusicWatchNextResultsRenderer", "tabbedRenderer", "watchNextTabbedResultsRenderer",
                "tabs", 0, "tabRenderer", "content", "musicQueueRenderer", "content", "playlistPanelRenderer")
            .objects("contents").mapNotNull(::songFrom).filter { it.videoId != videoId }
    }

    // ---- account edits (signed in) ----

    suspend fun rate(videoId: String, status: LikeStatus): Result<Unit> = call("rate $videoId") {
        // The when covers every LikeStatus, so a new status will not compile until it is given an
        // endpoint here.
        val action = when (status) {
            LikeStatus.LIKE -> "like"
            LikeStatus.DISLIKE -> "dislike"
            LikeStatus.INDIFFERENT -> "removelike"
        }
        // The reply is ignored; only an error thrown by the post marks the rating as failed.
        Innertube.post("like/$action", buildJsonObject { putJsonObject("target") { put("videoId", videoId) } })
        Unit
    }

    /** Adds songs; the result maps each added video id to its set id in the playlist. */
    suspend fun addToPlaylist(playlistId: String, videoIds: List<String>): Result<Map<String, String>> = call("add to $playlistId") {
        // Each id becomes its own add action; results missing either id are dropped, so the map
        // may hold fewer entries than videoIds, and a video reported twice keeps only its last set
        // id.
        editPlaylist(playlistId, videoIds.map { mapOf("action" to "ACTION_ADD_VIDEO", "addedVideoId" to it, "dedupeOption" to "DEDUPE_OPTION_SKIP") })
            .objects("playlistEditResults")
            .mapNotNull { it["playlistEditVideoAddedResultData"] }
            .mapNotNull { r -> r.str("videoId")?.let { v -> r.str("setVideoId")?.let { v to it } } }
            .toMap()
    }

    /** Removes entries, each given as (set id, video id). */
    suspend fun removeFromPlaylist(playlistId: String, entries: List<Pair<String, String>>): Result<Unit> = call("remove from $playlistId") {
        // Each pair becomes one remove action carrying both ids; the set ids in addToPlaylist's
        // result are the kind expected first in each pair.
        editPlaylist(playlistId, entries.map { (setId, videoId) -> mapOf("action" to "ACTION_REMOVE_VIDEO", "setVideoId" to setId, "removedVideoId" to videoId) })
        Unit
    }

    suspend fun renamePlaylist(playlistId: String, name: String): Result<Unit> = call("rename $playlistId") {
        // Renaming is a single edit action, so it gets editPlaylist's status check.
        editPlaylist(playlistId, listOf(mapOf("action" to "ACTION_SET_PLAYLIST_NAME", "playlistName" to name)))
        Unit
    }

    /** Creates a playlist and returns its id. */
    suspend fun createPlaylist(title: String, privacy: PlaylistPrivacy, videoIds: List<String> = emptyList()): Result<String> = call("create playlist") {
        val body = buildJsonObject {
            put("title", title)
            // Privacy is sent by its enum name, so the PlaylistPrivacy constants must match the
            // service's privacy values.
            put("privacyStatus", privacy.name)
            // An empty videoIds sends an empty array, creating an empty playlist.
            putJsonArray("videoIds") { videoIds.forEach { add(JsonPrimitive(it)) } }
        }
        // A reply without a playlist id throws, which call turns into a failed Result.
        Innertube.post("playlist/create", body).str("playlistId") ?: throw IOException("no playlist id in reply")
    }

    suspend fun deletePlaylist(playlistId: String): Result<Unit> = call("delete $playlistId") {
        // The VL prefix is removed if present, so an id with or without it is sent in the same
        // form.
        Innertube.post("playlist/delete", buildJsonObject { put("playlistId", playlistId.removePrefix("VL")) })
        Unit
    }

    /** Saves a playlist or album (by its playlist id) to the library, or removes it. */
    suspend fun setSaved(playlistId: String, saved: Boolean): Result<Unit> = call("save $playlistId") {
        val body = buildJsonObject { putJsonObject("target") { put("playlistId", playlistId.removePrefix("VL")) } }
        // Saving uses the like endpoints with a playlist target, where rate uses them with a video
        // target.
        Innertube.post(if (saved) "like/like" else "like/removelike", body)
        Unit
    }

    suspend fun setSubscribed(channelId: String, subscribed: Boolean): Result<Unit> = call("subscribe $channelId") {
        // One channel per request, sent as a one-element list.
        val body = buildJsonObject { putJsonArray("channelIds") { add(JsonPrimitive(channelId)) } }
        Innertube.post(if (subscribed) "subscription/subscribe" else "subscription/unsubscribe", body)
        Unit
    }

    /**
     * Copies the liked songs from [continuation] on into [LikedSongsStore], a page at a time through
     * [next], until the pages end or [next] gives null. Returns how many songs were copied.
     */
    suspend fun syncLikedMusic(continuation: String, next: suspend (String) -> SongsPage?): Result<Int> = call("liked sync") {
        var token: String? = continuation
        var copied = 0
        while (token != null) {
            // A null page stops the copy without failing the call. An exception from next fails
            // the Result, yet songs from earlier pages stay in the store.
            val page = next(token) ?: break
            page.songs.forEach { LikedSongsStore.add(it) }
            copied += page.songs.size
            // A page with no continuation ends the loop; pages of 100, 100 and 40 songs return
            // 240.
            token = page.continuation
        }
        copied
    }

    // ---- plumbing ----

    private suspend fun browse(browseId: String, params: String? = null): JsonObject =
        Innertube.post("browse", buildJsonObject {
            put("browseId", browseId)
            // Params are sent only when given, as moodPage does.
            params?.let { put("params", it) }
        })

    private suspend fun more(endpoint: String, continuation: String): JsonObject {
        // The token is URL-encoded once and sent twice in the query, as ctoken and continuation,
        // with an empty JSON body.
        val t = URLEncoder.encode(continuation, "UTF-8")
        return Innertube.post(endpoint, JsonObject(emptyMap()), query = "&ctoken=$t&continuation=$t&type=next")
    }

    private suspend fun editPlaylist(playlistId: String, actions: List<Map<String, String>>): JsonObject {
        val body = buildJsonObject {
            put("playlistId", playlistId.removePrefix("VL"))
            putJsonArray("actions") {
                // Each action map becomes one JSON object of string fields, in the list's order.
                actions.forEach { a -> add(buildJsonObject { a.forEach { (k, v) -> put(k, v) } }) }
            }
        }
        val reply = Innertube.post("browse/edit_playlist", body)
        // Any status other than STATUS_SUCCEEDED, a missing one included, throws, so an edit the
        // service did not apply never reads as success.
        if (reply.str("status") != "STATUS_SUCCEEDED") throw IOException("playlist edit not applied: ${reply.str("status")}")
        return reply
    }

    /** Runs [block] as a Result; a failure is logged with [what] failed. Cancellation still propagates. */
    private suspend fun <T> call(what: String, block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        // Rethrown before the general catch because CancellationException is an Exception;
        // otherwise a cancel would become a failed Result and never reach the caller's scope.
        throw e
    } catch (e: Exception) {
        // Only the message is logged, not the stack trace.
        DebugLog.w("FloroBeat", "YouTube Music $what failed: ${e.message}")
        Result.failure(e)
    }
}
