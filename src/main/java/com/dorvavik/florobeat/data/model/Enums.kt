package com.dorvavik.florobeat.data.model

/** A track's rating; the names are the service's like statuses and are persisted as such. */
enum class LikeStatus { LIKE, DISLIKE, INDIFFERENT }

/** What a detail page shows; it decides how the page loads and where playback starts. */
enum class BrowseType { ALBUM, ARTIST, PLAYLIST }

/** The search result chips. */
enum class SearchFilter { ALL, SONGS, ALBUMS, ARTISTS, PLAYLISTS }

/** Where the queue was started from, shown as "Playing from". */
enum class PlaybackSourceType { HOME, SEARCH, ALBUM, ARTIST, PLAYLIST, QUEUE, SHARED_LINK }

/** Who can see a playlist the user creates. */
enum class PlaylistPrivacy { PRIVATE, UNLISTED, PUBLIC }
