package com.dorvavik.florobeat.data.innertube

import com.dorvavik.florobeat.data.model.BrowseItem
import com.dorvavik.florobeat.data.model.BrowseType
import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.data.model.Song
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Reading InnerTube's renderer shapes into the model. Every reader tolerates missing fields: the
// service leaves out whatever a given item lacks.

/** The element at [path]: a String is an object key, an Int an array index. */
internal fun JsonElement?.at(vararg path: Any): JsonElement? = path.fold(this) { e, k ->
    if (k is Int) (e as? JsonArray)?.getOrNull(k) else (e as? JsonObject)?.get(k as String)
}

internal fun JsonElement?.str(vararg path: Any): String? = (at(*path) as? JsonPrimitive)?.contentOrNull

internal fun JsonElement?.objects(vararg path: Any): List<JsonObject> =
    (at(*path) as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/** The text of a `{ runs: [...] }` object. */
internal fun JsonElement?.runsText(vararg path: Any): String = objects(*path, "runs").joinToString("") { it.str("text").orEmpty() }

/** The largest image of the first `thumbnails` list found under this element. */
internal fun thumbOf(e: JsonElement?): String? = when (e) {
    is JsonObject -> (e["thumbnails"] as? JsonArray)?.lastOrNull().str("url") ?: e.values.firstNotNullOfOrNull(::thumbOf)
    is JsonArray -> e.firstNotNullOfOrNull(::thumbOf)
    else -> null
}

internal fun JsonElement?.continuation(): String? = objects("continuations").firstNotNullOfOrNull {
    it.str("nextContinuationData", "continuation") ?: it.str("nextRadioContinuationData", "continuation")
}

/** The section list of a browse page: its one tab's, or the secondary column of a two-column page. */
internal fun JsonObject.sectionList(): JsonElement? =
    at("contents", "singleColumnBrowseResultsRenderer", "tabs", 0, "tabRenderer", "content", "sectionListRenderer")
        ?: at("contents", "twoColumnBrowseResultsRenderer", "secondaryContents", "sectionListRenderer")

private fun JsonElement?.pageType(): String? =
    str("browseEndpoint", "browseEndpointContextSupportedConfigs", "browseEndpointContextMusicConfig", "pageType")

private fun browseTypeOf(pageType: String?, browseId: String): BrowseType? = when {
    pageType == "MUSIC_PAGE_TYPE_ALBUM" || browseId.startsWith("MPREb") -> BrowseType.ALBUM
    pageType == "MUSIC_PAGE_TYPE_ARTIST" || pageType == "MUSIC_PAGE_TYPE_USER_CHANNEL" || browseId.startsWith("UC") -> BrowseType.ARTIST
    pageType == "MUSIC_PAGE_TYPE_PLAYLIST" || browseId.startsWith("VL") -> BrowseType.PLAYLIST
    else -> null
}

private val DURATION = Regex("^\\d+(:\\d{2})+$")

/** A song from the runs under its title: artists and album are the runs linking to their pages. */
private fun songOf(videoId: String, title: String, details: List<JsonObject>, thumb: String?, duration: String?, setVideoId: String?): Song {
    val artists = details.filter { it.at("navigationEndpoint").pageType().let { t -> t == "MUSIC_PAGE_TYPE_ARTIST" || t == "MUSIC_PAGE_TYPE_USER_CHANNEL" } }
    val album = details.firstOrNull { it.at("navigationEndpoint").pageType() == "MUSIC_PAGE_TYPE_ALBUM" }
    // Without artist links, the first plain run names the artist ("Song • Artist • ..." skips the kind).
    val plain = details.map { it.str("text").orEmpty() }.filter { it.isNotBlank() && it.trim() != "•" && !DURATION.matches(it) }
    return Song(
        videoId = videoId,
        title = title,
        artist = artists.joinToString(", ") { it.str("text").orEmpty() }.ifBlank { plain.firstOrNull { it != "Song" && it != "Video" }.orEmpty() },
        thumbnailUrl = thumb,
        duration = duration ?: details.map { it.str("text").orEmpty() }.lastOrNull { DURATION.matches(it) },
        albumName = album?.str("text"),
        albumId = album?.str("navigationEndpoint", "browseEndpoint", "browseId"),
        artistId = artists.firstOrNull()?.str("navigationEndpoint", "browseEndpoint", "browseId"),
        setVideoId = setVideoId,
    )
}

/** A song row (musicResponsiveListItemRenderer, playlistPanelVideoRenderer, or a song card), else null. */
internal fun songFrom(item: JsonObject): Song? {
    item.at("musicResponsiveListItemRenderer")?.let { r ->
        val columns = r.objects("flexColumns").map { it.objects("musicResponsiveListItemFlexColumnRenderer", "text", "runs") }
        val videoId = r.str("playlistItemData", "videoId")
            ?: columns.firstOrNull()?.firstOrNull()?.str("navigationEndpoint", "watchEndpoint", "videoId")
            ?: return null
        return songOf(
            videoId, columns.firstOrNull().orEmpty().joinToString("") { it.str("text").orEmpty() }, columns.drop(1).flatten(),
            thumbOf(r.at("thumbnail")), r.runsText("fixedColumns", 0, "musicResponsiveListItemFixedColumnRenderer", "text").ifBlank { null },
            r.str("playlistItemData", "playlistSetVideoId"),
        ).copy(isExplicit = r.objects("badges").any { it.str("musicInlineBadgeRenderer", "icon", "iconType") == "MUSIC_EXPLICIT_BADGE" })
    }
    item.at("playlistPanelVideoRenderer")?.let { r ->
        val videoId = r.str("videoId") ?: return null
        return songOf(videoId, r.runsText("title"), r.objects("longBylineText", "runs"), thumbOf(r.at("thumbnail")), r.runsText("lengthText").ifBlank { null }, null)
    }
    item.at("musicTwoRowItemRenderer")?.let { r ->
        val videoId = r.str("navigationEndpoint", "watchEndpoint", "videoId") ?: return null
        return songOf(videoId, r.runsText("title"), r.objects("subtitle", "runs"), thumbOf(r.at("thumbnailRenderer")), null, null)
    }
    return null
}

/** A row or card that opens a page (album, artist, playlist), else null. */
internal fun browseItemFrom(item: JsonObject): BrowseItem? {
    val r = (item["musicResponsiveListItemRenderer"] ?: item["musicTwoRowItemRenderer"]) as? JsonObject ?: return null
    val nav = r["navigationEndpoint"]
    val browseId = nav.str("browseEndpoint", "browseId") ?: return null
    val type = browseTypeOf(nav.pageType(), browseId) ?: return null
    val columns = r.objects("flexColumns").map { it.at("musicResponsiveListItemFlexColumnRenderer", "text").runsText() }
    return BrowseItem(
        browseId = browseId,
        title = columns.firstOrNull() ?: r.runsText("title"),
        subtitle = columns.getOrNull(1) ?: r.runsText("subtitle"),
        thumbnailUrl = thumbOf(r["thumbnail"] ?: r["thumbnailRenderer"]),
        type = type,
    )
}

internal fun shelfItemFrom(item: JsonObject): ShelfItem? {
    songFrom(item)?.let { return ShelfItem(it.title, it.artist, it.thumbnailUrl, videoId = it.videoId) }
    val page = browseItemFrom(item) ?: return null
    val playlistId = page.browseId.takeIf { page.type == BrowseType.PLAYLIST }?.removePrefix("VL")
    return ShelfItem(page.title, page.subtitle, page.thumbnailUrl, browseId = page.browseId, playlistId = playlistId)
}

/** The titled shelves (carousels, lists, grids) of a section list; empty ones are left out. */
internal fun shelvesOf(sections: List<JsonObject>): List<HomeShelf> = sections.mapNotNull { s ->
    val carousel = s["musicCarouselShelfRenderer"]
    val list = s["musicShelfRenderer"]
    val grid = s["gridRenderer"]
    val (title, items) = when {
        carousel != null -> carousel.runsText("header", "musicCarouselShelfBasicHeaderRenderer", "title") to carousel.objects("contents")
        list != null -> list.runsText("title") to list.objects("contents")
        grid != null -> grid.runsText("header", "gridHeaderRenderer", "title") to grid.objects("items")
        else -> return@mapNotNull null
    }
    items.mapNotNull(::shelfItemFrom).takeIf { it.isNotEmpty() }?.let { HomeShelf(title, it) }
}
