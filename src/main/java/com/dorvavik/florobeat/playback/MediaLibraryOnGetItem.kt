/*
 * Turns a media id into the single MediaItem returned for the library's item lookup. Fixed ids
 * (the root, the login prompt and the named folders) map to ready-made browsable items. Any other
 * id is tried in order: a "msg:" prefix, then the song cache, then the playlist or browse
 * prefixes, then an unavailable message item. Every path ends in a successful result.
 */
package com.dorvavik.florobeat.playback

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.LibraryResult
import com.dorvavik.florobeat.R

/**
 * Builds the media item returned by the media library callback's onGetItem.
 */
internal suspend fun PlaybackService.onGetItem(mediaId: String): LibraryResult<MediaItem> {
    // Exact ids are matched before the prefix rules below, so "msg:login_required" gets the login
    // prompt rather than the generic unavailable item.
    val item = when (mediaId) {
        "root" -> MediaItem.Builder()
            .setMediaId("root")
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(getString(R.string.app_name))
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setFolderType(MediaMetadata.FOLDER_TYPE_MIXED)
                    .build(),
            )
            .build()

        "msg:login_required" -> createLoginPromptItem()

        "quick_picks" -> createFolderItem(
            "quick_picks", getString(R.string.auto_quick_picks),
            folderType = MediaMetadata.FOLDER_TYPE_PLAYLISTS,
        )
        "liked" -> createFolderItem(
            "liked", getString(R.string.auto_liked),
            folderType = MediaMetadata.FOLDER_TYPE_PLAYLISTS,
        )
        "recents" -> createFolderItem(
            "recents", getString(R.string.auto_recents),
            folderType = MediaMetadata.FOLDER_TYPE_PLAYLISTS,
        )
        "downloads" -> createFolderItem(
            "downloads", getString(R.string.downloads),
        )
        "local_music" -> createFolderItem(
            "local_music", getString(R.string.local_music),
        )
        "playlists" -> createFolderItem(
            "playlists", getString(R.string.playlists),
            folderType = MediaMetadata.FOLDER_TYPE_PLAYLISTS, hasSubtitle = true,
        )
        "more" -> createFolderItem(
            "more", getString(R.string.more),
            folderType = MediaMetadata.FOLDER_TYPE_MIXED,
        )

        else -> {
            // Any other message id, including the "msg:unavailable|…" ids built in the last
            // fallback, resolves to the same unavailable title and subtitle.
            if (mediaId.startsWith("msg:")) {
                createInfoItem(mediaId, getString(R.string.auto_unavailable_title), getString(R.string.auto_unavailable_subtitle))
            } else {
                // A song resolves only if something has already put it in songCache; the search
                // path stores every found song there by videoId. A miss falls through to the
                // prefix checks.
                val song = songCache[mediaId]
                if (song != null) {
                    song.toMediaItem()
                } else if (mediaId.startsWith("playlist:") || mediaId.startsWith("browse:")) {
                    // An id containing "MPREb_" anywhere counts as an album. For example,
                    // "browse:MPREb_x" gets "Album" and FOLDER_TYPE_ALBUMS, while "playlist:PL1"
                    // gets the playlists label and FOLDER_TYPE_PLAYLISTS.
                    val subtitle = if (mediaId.contains("MPREb_")) "Album" else getString(R.string.playlists)
                    // The generic label is used as the title, because nothing here looks up the
                    // real name.
                    createGridPlaylistItem(
                        id = mediaId,
                        title = subtitle,
                        folderType = if (mediaId.contains("MPREb_")) MediaMetadata.FOLDER_TYPE_ALBUMS else MediaMetadata.FOLDER_TYPE_PLAYLISTS
                    )
                } else {
                    // The unknown id is wrapped behind a "msg:" prefix, so asking for the returned
                    // id again takes the message branch above.
                    createInfoItem("msg:unavailable|$mediaId", getString(R.string.auto_unavailable_title), getString(R.string.auto_unavailable_subtitle))
                }
            }
        }
    }
    // No branch returns an error result, and the result carries no params.
    return LibraryResult.ofItem(item, null)
}
