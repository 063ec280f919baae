package com.dorvavik.florobeat.playback

import androidx.media3.common.C
import com.dorvavik.florobeat.data.lyrics.isSynced
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.ui.player.activeLyricRows
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

// The service's side of lyrics: it loads the current track's lyrics when the track or the lyrics
// settings change, and shows the line being sung as the media session's subtitle while playing.

/** How often the subtitle follows the position while playing. */
private const val SUBTITLE_TICK_MS = 250L

internal fun PlaybackService.startServiceLyrics(isPlaying: StateFlow<Boolean>) {
    scope.launch {
        combine(
            AppSettings.syncedLyrics, AppSettings.lyricsSources, AppSettings.lyricsSourceOrder,
            AppSettings.prioritizeSyllableSync, ::lyricsSettingsTransform,
        ).distinctUntilChanged().drop(1).collect(LyricsCollector(this@startServiceLyrics))
    }
    scope.launch {
        isPlaying.collectLatest { playing ->
            while (playing) {
                updateLyricSubtitle()
                delay(SUBTITLE_TICK_MS)
            }
        }
    }
    reloadLyricsIfTrackChanged()
}

/** Starts loading lyrics for a new current track; the subtitle's own edits of the entry don't count. */
internal fun PlaybackService.reloadLyricsIfTrackChanged() {
    val id = player?.currentMediaItem?.mediaId
    if (id == lyricsVideoId) return
    lyricsVideoId = id
    lyricsJob?.cancel()
    serviceLyrics = null
    if (id != null) lyricsJob = scope.launch { loadLyricsForCurrentTrack() }
}

/** Loads lyrics for whatever is current now; providers know the listed length, the player's is the fallback. */
internal suspend fun PlaybackService.loadLyricsForCurrentTrack() {
    val p = player ?: return
    val song = p.currentMediaItem?.toSong() ?: return
    val known = p.duration.takeIf { it != C.TIME_UNSET && it > 0 }
    val listed = song.duration?.split(':')?.mapNotNull { it.toLongOrNull() }?.fold(0L) { acc, part -> acc * 60 + part }?.times(1000)
    loadLyricsForCurrentTrack(song, listed ?: known ?: 0L)
}

/** Puts the line being sung (none in a gap or for unsynced lyrics) into the current entry's subtitle. */
internal fun PlaybackService.updateLyricSubtitle() {
    val p = player ?: return
    val item = p.currentMediaItem ?: return
    val lines = serviceLyrics?.takeIf { item.mediaId == lyricsVideoId && it.isSynced }
    val line = lines?.let { activeLyricRows(it, p.currentPosition).lastOrNull()?.let(it::get) }?.text?.takeIf { it.isNotEmpty() }
    if (item.mediaMetadata.subtitle?.toString() == line) return
    val metadata = item.mediaMetadata.buildUpon().setSubtitle(line).build()
    p.replaceMediaItem(p.currentMediaItemIndex, item.buildUpon().setMediaMetadata(metadata).build())
}
