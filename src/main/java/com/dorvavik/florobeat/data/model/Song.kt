package com.dorvavik.florobeat.data.model

/**
 * One playable track, from YouTube Music, a download or the device.
 *
 * The queue carries the context it was started from ([radioName], [playbackSource] and its type
 * and id), so every copy added later inherits it from the playing item.
 */
data class Song(
    val videoId: String,
    val title: String,
    val artist: String,
    val thumbnailUrl: String? = null,
    /** Display text as the service gives it, e.g. "3:45". */
    val duration: String? = null,
    val albumName: String? = null,
    val albumId: String? = null,
    val artistId: String? = null,
    /** Set for downloaded and device tracks: the file's content:// or file:// URI. */
    val localUri: String? = null,
    /** Container/codec of a downloaded file, e.g. "opus" or "flac". */
    val audioFormat: String? = null,
    /** When the track was added, shown and sorted by. */
    val addedDateSeconds: Long? = null,
    /** The file's own date in storage, kept apart from the shown one. */
    val storageDateSeconds: Long? = null,
    val radioName: String? = null,
    val playbackSource: String? = null,
    val playbackSourceType: PlaybackSourceType? = null,
    val playbackSourceId: String? = null,
    /** The entry's id inside one playlist; removing it needs this rather than the video id. */
    val setVideoId: String? = null,
    /** Quality tier of the source the track resolved to, e.g. "LOSSLESS". */
    val sourceQuality: String? = null,
    /** Marked explicit by the service; titles show an "E" badge beside it. */
    val isExplicit: Boolean = false,
)

/** The thumbnail asked at [size] pixels, or null when the song has none. */
fun Song.artworkAt(size: Int): String? = thumbnailUrl?.let { artworkAt(it, size) }

private val SIZE_WH = Regex("=w\\d+-h\\d+")
private val SIZE_S = Regex("([=/])s\\d+(?=[-/]|$)")

/**
 * Rewrites the size part of a YouTube image URL (`=w120-h120-...`, `=s88-...` or `/s120/`) to
 * [size]. Other URLs, e.g. i.ytimg.com stills or artwork from other sources, are left alone.
 */
fun artworkAt(url: String, size: Int): String {
    val host = url.substringAfter("://").substringBefore('/')
    if (!host.endsWith("googleusercontent.com") && !host.endsWith("ggpht.com")) return url
    return url.replace(SIZE_WH, "=w$size-h$size").replace(SIZE_S, "$1s$size")
}

/** True when [other] is the same track: same video id, or the same local file. */
fun isSameTrackAs(song: Song, other: Song?): Boolean =
    other != null &&
        (song.videoId == other.videoId || (song.localUri != null && song.localUri == other.localUri))
