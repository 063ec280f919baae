package com.dorvavik.florobeat.ui.components

import android.content.Intent
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import coil3.compose.AsyncImage
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.addSongToQueue
import com.dorvavik.florobeat.copyTrackLog
import com.dorvavik.florobeat.data.LikeState
import com.dorvavik.florobeat.data.LikedSongsStore
import com.dorvavik.florobeat.download.Downloads
import com.dorvavik.florobeat.data.YtMusicRepository
import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.model.LikeStatus
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.artworkAt
import com.dorvavik.florobeat.playNextSong
import com.dorvavik.florobeat.data.sources.SourceKind
import com.dorvavik.florobeat.data.sources.SourceRegistry
import com.dorvavik.florobeat.playback.ACTION_REVERT_TO_ORIGINAL
import com.dorvavik.florobeat.playback.ACTION_UPGRADE_QUALITY
import com.dorvavik.florobeat.playback.OriginalVersion
import com.dorvavik.florobeat.playback.fromAutoplay
import com.dorvavik.florobeat.startRadioPlayback
import com.dorvavik.florobeat.ui.player.OverlayBack
import com.dorvavik.florobeat.ui.player.OverlayBackUnregister
import com.dorvavik.florobeat.ui.theme.ArtworkPalette
import kotlinx.coroutines.launch

/** Opens the song actions sheet for a song; a long press on a song anywhere calls it. */
val LocalSongActions = staticCompositionLocalOf<(Song) -> Unit> { {} }

// A newer radio request supersedes an older one still loading, whichever sheet started it.
private val radioRequests = mutableIntStateOf(0)
private val radioSeed = mutableStateOf<Pair<String, String>?>(null)

/** The song's rating as [LikeState] holds it, liked also when the liked songs hold it. */
@Composable
fun likeStatusOf(song: Song): LikeStatus {
    val overrides by LikeState.overrides.collectAsStateWithLifecycle()
    val liked by LikedSongsStore.likedSongs.collectAsStateWithLifecycle()
    return overrides[song.videoId] ?: if (liked.any { it.videoId == song.videoId }) LikeStatus.LIKE else LikeStatus.INDIFFERENT
}

/** Rates [song]: shown at once, put back if the service refuses; the liked songs follow. */
suspend fun rateSong(song: Song, status: LikeStatus, previous: LikeStatus) {
    LikeState.set(song.videoId, status, song.artist)
    YtMusicRepository.rate(song.videoId, status)
        .onSuccess { if (status == LikeStatus.LIKE) LikedSongsStore.add(song) else LikedSongsStore.remove(song.videoId) }
        .onFailure { LikeState.set(song.videoId, previous, song.artist) }
}

/**
 * The song actions sheet over a scrim, acting on [song] through [controller]. Opened from the
 * player ([inPlayer]) it also offers the sleep timer, the track log, the equalizer and, when the
 * service switched the song to another version, reverting to the original.
 */
@Composable
fun SongActionsOverlay(
    song: Song,
    controller: MediaController?,
    inPlayer: Boolean,
    onDismiss: () -> Unit,
    showQueueNotice: (String) -> Unit,
    onOpenAlbum: (String) -> Unit,
    onOpenArtist: (String) -> Unit,
    onAddToPlaylist: (Song) -> Unit,
    onRemoveFromPlaylist: (() -> Unit)?,
    onEqualizer: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val clipboard = LocalClipboardManager.current
    // Work the sheet starts outlives it: the sheet closes as soon as an action is picked.
    val scope = LocalLifecycleOwner.current.lifecycleScope
    val likeStatus = likeStatusOf(song)
    DisposableEffect(view) { OverlayBackUnregister(view, OverlayBack.register(view, onDismiss)) }
    val queueLabel = context.getString(R.string.queue)
    fun rate(status: LikeStatus) = scope.launch { rateSong(song, status, likeStatus) }
    fun then(action: () -> Unit): () -> Unit = { action(); onDismiss() }
    Box(
        Modifier.fillMaxSize().background(SCRIM_COLOR)
            .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
    ) {
        SongActionsSheet(
            song = song,
            signedIn = Innertube.cookie != null,
            likeStatus = likeStatus,
            onPlayNext = then { playNextSong(controller, song, queueLabel, showQueueNotice, context) },
            onAddToQueue = then { addSongToQueue(controller, song, queueLabel, showQueueNotice, context) },
            onStartRadio = then {
                controller?.let { c ->
                    val manual = (0 until c.mediaItemCount).map(c::getMediaItemAt).filterNot { it.fromAutoplay }.map { it.mediaId }
                    val request = ++radioRequests.intValue
                    scope.launch { startRadioPlayback(song, request, context, c, manual, radioRequests, radioSeed) }
                }
            },
            onDownload = { Downloads.download(context, song) },
            onToggleLike = then { rate(if (likeStatus == LikeStatus.LIKE) LikeStatus.INDIFFERENT else LikeStatus.LIKE) },
            onToggleDislike = then { rate(if (likeStatus == LikeStatus.DISLIKE) LikeStatus.INDIFFERENT else LikeStatus.DISLIKE) },
            onAddToPlaylist = then { onAddToPlaylist(song) },
            onRemoveFromPlaylist = onRemoveFromPlaylist?.let { then(it) },
            onOpenAlbum = { onOpenAlbum(it); onDismiss() },
            onOpenArtist = { onOpenArtist(it); onDismiss() },
            modifier = Modifier.align(Alignment.BottomCenter).clickable(remember { MutableInteractionSource() }, null) {},
            showSleepTimer = inPlayer,
            onRollbackToOriginal = if (inPlayer && OriginalVersion.originalOf(song.videoId) != null) {
                then { controller?.sendCustomCommand(SessionCommand(ACTION_REVERT_TO_ORIGINAL, Bundle.EMPTY), Bundle.EMPTY) }
            } else null,
            onUpgradeQuality = if (inPlayer && SourceRegistry.configs.value.any { it.kind != SourceKind.YOUTUBE }) {
                then { controller?.sendCustomCommand(SessionCommand(ACTION_UPGRADE_QUALITY, Bundle.EMPTY), Bundle.EMPTY) }
            } else null,
            onShare = then {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "https://music.youtube.com/watch?v=${song.videoId}")
                context.startActivity(Intent.createChooser(send, context.getString(R.string.share)))
            },
            onCopyLog = if (inPlayer) then { scope.launch { copyTrackLog(song, clipboard, context) } } else null,
            onEqualizer = if (inPlayer) then(onEqualizer) else null,
        )
    }
}

/**
 * The artwork blurred into a backdrop, under a [fillAlpha] wash of the palette's background so
 * that text in the palette's foreground stays readable on any artwork.
 */
@Composable
fun ArtworkBackdrop(palette: ArtworkPalette, imageUrl: String?, modifier: Modifier = Modifier, fillAlpha: Float, size: Int) {
    Box(modifier.background(palette.background)) {
        if (imageUrl != null) {
            AsyncImage(
                artworkAt(imageUrl, size),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().blur(48.dp),
                contentScale = ContentScale.Crop,
            )
        }
        Box(Modifier.fillMaxSize().background(palette.background.copy(alpha = fillAlpha)))
    }
}

/** A hairline around a thumbnail, so dark artwork keeps its edge on a dark sheet. */
fun Modifier.thumbnailBorder(shape: Shape): Modifier = border(0.5.dp, Color.White.copy(alpha = 0.12f), shape)
