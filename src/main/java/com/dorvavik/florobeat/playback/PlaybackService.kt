package com.dorvavik.florobeat.playback

import com.dorvavik.florobeat.data.model.Song

/** Playback position in milliseconds after which going back restarts the current track. */
const val BACK_RESTARTS_AFTER_MS = 10_000L

/** Custom session commands handled by this service. */
const val ACTION_START_STATION = "com.dorvavik.florobeat.action.START_STATION"
/**
 * Senders and the service match commands by these exact strings, so changing one breaks callers
 * still using the old value.
 */
const val ACTION_TOGGLE_AUTOPLAY = "com.dorvavik.florobeat.action.TOGGLE_AUTOPLAY"
const val ACTION_BEGIN_RADIO_QUEUE = "com.dorvavik.florobeat.action.BEGIN_RADIO_QUEUE"
const val ACTION_COMMIT_RADIO_QUEUE = "com.dorvavik.florobeat.action.COMMIT_RADIO_QUEUE"
const val ACTION_REORDER_QUEUE = "com.dorvavik.florobeat.action.REORDER_QUEUE"
const val ACTION_REVERT_TO_ORIGINAL = "com.dorvavik.florobeat.action.REVERT_TO_ORIGINAL"
const val ACTION_UPGRADE_QUALITY = "com.dorvavik.florobeat.action.UPGRADE_QUALITY"

/** Extras of [ACTION_REORDER_QUEUE]. */
const val EXTRA_REORDER_FROM = "florobeat.reorder.from"
/**
 * Sender and handler must use the same key.
 */
const val EXTRA_REORDER_ORDER = "florobeat.reorder.order"

/** Whether a song's id can seed a station: it must not be blank and must not be
 * a local content:// or file:// URI. */
internal fun Song.canStartStation(): Boolean =
    videoId.isNotBlank() && !videoId.startsWith("content://") && !videoId.startsWith("file://")

/** How many tracks to request when starting a station. */
private const val INITIAL_STATION_TRACKS = 24

/**
 * Also a custom session command; it must stay distinct from every action above.
 */
const val ACTION_TOGGLE_SHUFFLE = "com.dorvavik.florobeat.action.TOGGLE_SHUFFLE"
