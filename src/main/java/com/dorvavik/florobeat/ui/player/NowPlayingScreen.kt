/*
 * Draws the full player from a MediaController: a player listener bumps a counter on every event
 * batch, so the composition re-reads the queue, index, duration and transport state, while a
 * separate loop polls the position every half second. The middle band holds the artwork or the
 * lyrics, with the queue panel sliding over it by a 0..1 reveal that a tap animates and a drag
 * sets directly. Each open overlay registers its own back handler with OverlayBack, and the
 * controls hide while the lyrics show. The queue splits into the listener's songs and autoplay
 * suggestions, each with its own drag state, and reorders go to the session as a custom command.
 */
package com.dorvavik.florobeat.ui.player

import android.content.Context
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Bundle
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Lyrics
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import coil3.SingletonImageLoader
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.toBitmap
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.NerdStats
import com.dorvavik.florobeat.data.innertube.Innertube
import com.dorvavik.florobeat.data.model.LikeStatus
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.artworkAt
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.data.sources.SourceRegistry
import com.dorvavik.florobeat.playback.ACTION_REORDER_QUEUE
import com.dorvavik.florobeat.playback.EXTRA_REORDER_FROM
import com.dorvavik.florobeat.playback.EXTRA_REORDER_ORDER
import com.dorvavik.florobeat.playback.autoplaySectionStart
import com.dorvavik.florobeat.playback.toSong
import com.dorvavik.florobeat.switchAudioVersion
import com.dorvavik.florobeat.ui.components.ArtworkBackdrop
import com.dorvavik.florobeat.ui.components.ExplicitSongTitle
import com.dorvavik.florobeat.ui.components.LocalSongActions
import com.dorvavik.florobeat.ui.components.likeStatusOf
import com.dorvavik.florobeat.ui.components.rateSong
import com.dorvavik.florobeat.ui.components.thumbnailBorder
import com.dorvavik.florobeat.ui.haptics.Haptic
import com.dorvavik.florobeat.ui.haptics.rememberHaptics
import com.dorvavik.florobeat.ui.screens.EqualizerScreen
import com.dorvavik.florobeat.ui.theme.rememberArtworkPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.roundToInt

/** Room above the queue panel's header inside the artwork box. */
val ART_BOX_TOP_PAD = 8.dp
/** The queue panel's header: the part that stays to grab while the queue is open. */
val HEADER_HEIGHT = 56.dp
/** While the lyrics show, the controls step aside after this long; a tap brings them back. */
private const val CONTROLS_HIDE_MS = 5_000L

// A music video's switch to its audio recording, by hand or by "Prefer music only": the switch
// running, the video the listener kept by reverting, and the last video switched with its
// recording. They outlive the player, so a kept video stays kept when it opens again.
internal val switchingAudioVersion = mutableStateOf(false)
internal val keepVideoId = mutableStateOf<String?>(null)
internal val convertedFromVideo = mutableStateOf<Song?>(null)
internal val convertedAudioId = mutableStateOf<String?>(null)

/** Only a YouTube song can have another version there: not a device file, not an addon source's track. */
internal fun Song.isFromYouTube() = localUri == null && SourceRegistry.parseTrackKey(videoId) == null

/** The "E" mark of an explicit song. */
@Composable
fun ExplicitBadge(color: Color) {
    Text(
        "E",
        Modifier.clip(RoundedCornerShape(3.dp)).background(color.copy(alpha = 0.2f)).padding(horizontal = 4.dp),
        color = color,
        fontSize = 10.sp,
    )
}

/** Mean luminance (0..1) of the artwork's top fifth, where the player's top bar lies over it. */
suspend fun topAreaLuminance(bitmap: Bitmap): Float = withContext(Dispatchers.Default) {
    // The artwork is shrunk to 20 × 20, so its top fifth is the first 4 rows, 80 pixels in all.
    val n = 20
    val small = Bitmap.createScaledBitmap(bitmap, n, n, true)
    var sum = 0f
    for (y in 0 until n / 5) for (x in 0 until n) {
        val p = small.getPixel(x, y)
        // Rec. 709 luma weights applied to the red, green and blue bytes of each ARGB pixel.
        sum += 0.2126f * (p shr 16 and 0xFF) + 0.7152f * (p shr 8 and 0xFF) + 0.0722f * (p and 0xFF)
    }
    // Divides by 80 pixels × 255, so an all-white top gives 1 and an all-black one 0.
    sum / (n * (n / 5) * 255f)
}

/** One queue row: tap to play it, a cross to remove it, a handle to drag it elsewhere. */
@Composable
fun InlineQueueRow(
    song: Song,
    isCurrent: Boolean,
    onJumpTo: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier,
    isDraggable: Boolean,
    isDragging: Boolean,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
) {
    // The whole row is the tap target for jumping to the song; a dragged row gets a light tint.
    Row(
        modifier.fillMaxWidth()
            .background(if (isDragging) Color.White.copy(alpha = 0.14f) else Color.Transparent)
            .clickable(onClick = onJumpTo)
            .padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val shape = RoundedCornerShape(6.dp)
        AsyncImage(song.artworkAt(120), null, Modifier.size(44.dp).clip(shape).thumbnailBorder(shape))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(song.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge,
                color = if (isCurrent) MaterialTheme.colorScheme.primary else LocalContentColor.current)
            Text(song.artist, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium,
                color = LocalContentColor.current.copy(alpha = 0.7f))
        }
        // The song now playing has no remove button.
        if (!isCurrent) {
            IconButton(onClick = onRemove) { Icon(Icons.Rounded.Close, stringResource(R.string.remove_from_queue)) }
        }
        if (isDraggable) {
            Icon(
                Icons.Rounded.DragHandle,
                stringResource(R.string.drag_to_reorder),
                Modifier.padding(12.dp).pointerInput(onDragStart) {
                    // A cancel ends the drag through onDragEnd too, so a drag state is never left
                    // hanging; each change is consumed so the list and the screen's own gestures
                    // do not also act on it, and amount is the vertical move in pixels.
                    detectVerticalDragGestures(onDragStart = { onDragStart() }, onDragEnd = onDragEnd, onDragCancel = onDragEnd) { change, amount ->
                        change.consume()
                        onDrag(amount)
                    }
                },
            )
        }
    }
}

// A toggle's icon: full white when on, dimmed when off.
private fun lit(on: Boolean) = Color.White.copy(alpha = if (on) 1f else 0.55f)

/**
 * Minutes are not wrapped into hours: 125000 ms reads 2:05 and 3725000 ms reads 62:05; Locale.ROOT
 * keeps the digits ASCII in every locale.
 */
private fun time(ms: Long) = String.format(Locale.ROOT, "%d:%02d", ms / 60_000, ms / 1_000 % 60)

/**
 * The full player over the tabs: artwork (or the lyrics), the song, seek bar, transport, volume,
 * and the queue that slides up over the artwork. Back or a drag down on its top bar closes it.
 */
@Composable
fun NowPlayingScreen(controller: MediaController, onClose: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()
    // Back handlers and the dismiss drag outlive single compositions, so they call the latest
    // onClose through this holder.
    val close by rememberUpdatedState(onClose)
    val openSheet = LocalSongActions.current

    // The controller's state is read afresh whenever it reports events.
    var tick by remember { mutableIntStateOf(0) }
    DisposableEffect(controller) {
        val listener = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) { tick++ }
        }
        controller.addListener(listener)
        onDispose { controller.removeListener(listener) }
    }
    // The queue list is rebuilt only when an event arrives, not on every recomposition.
    val queue = remember(tick) { (0 until controller.mediaItemCount).map(controller::getMediaItemAt) }
    val currentIndex = controller.currentMediaItemIndex
    // With no item at the current index the screen draws nothing at all.
    val song = queue.getOrNull(currentIndex)?.toSong() ?: return
    // The queue index where autoplay suggestions begin, which QueuePanel uses to split the list.
    val autoplayStart = autoplaySectionStart(controller)
    // Media3 reports an unknown duration as a negative value, so it becomes 0 here and the seek
    // bar rests at the start.
    val duration = controller.duration.coerceAtLeast(0)

    val fullBleed by AppSettings.fullBleedArtwork.collectAsStateWithLifecycle()
    val hideVolume by AppSettings.hideVolumeBar.collectAsStateWithLifecycle()
    val showNerdStats by AppSettings.showNerdStats.collectAsStateWithLifecycle()
    val autoplay by AppSettings.autoplay.collectAsStateWithLifecycle()
    val palette = rememberArtworkPalette(song.thumbnailUrl, size = 160)

    val queueOpen = remember { mutableStateOf(false) }
    val lyricsOpen = remember { mutableStateOf(false) }
    val queueDragging = remember { mutableStateOf(false) }
    // A counter in the key of the reveal effect: changing it re-runs the animation even when
    // queueOpen stays the same.
    val queueReleased = remember { mutableIntStateOf(0) }
    val queueReveal = remember { mutableFloatStateOf(0f) }
    val showAudioPipeline = remember { mutableStateOf(false) }
    // Where the middle band lies, written on each layout below and handed to the queue gestures.
    val bandSpace = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val bandTop = remember { mutableFloatStateOf(0f) }
    val bandBottom = remember { mutableFloatStateOf(0f) }
    // Set by QueuePanel while its list scrolls, and a key of the screen's gesture input, which
    // restarts on each change.
    var panelScrolling by remember { mutableStateOf(false) }
    var controlsHidden by remember { mutableStateOf(false) }

    // Back closes the newest overlay first: the queue or the lyrics, then the player.
    DisposableEffect(view) { OverlayBackUnregister(view, OverlayBack.register(view) { close() }) }
    if (queueOpen.value) DisposableEffect(view) { OverlayBackUnregister(view, OverlayBack.register(view) { queueOpen.value = false }) }
    if (lyricsOpen.value) DisposableEffect(view) { OverlayBackUnregister(view, OverlayBack.register(view) { lyricsOpen.value = false }) }
    DisposableEffect(lyricsOpen.value) {
        // The screen stays on while the lyrics show; KeepScreenOnReset is this effect's disposal,
        // run on each change and on leaving.
        view.keepScreenOn = lyricsOpen.value
        KeepScreenOnReset(view)
    }
    // Keyed on controlsHidden, so after a tap brings the controls back the 5 s countdown starts
    // over; closing the lyrics cancels it.
    LaunchedEffect(lyricsOpen.value, controlsHidden) {
        if (lyricsOpen.value && !controlsHidden) {
            delay(CONTROLS_HIDE_MS)
            controlsHidden = true
        }
    }
    // A tap on the queue button animates the panel; a drag sets it directly and animates on release.
    LaunchedEffect(queueOpen.value, queueReleased.intValue) {
        // Animates from wherever the reveal is now, so a new key halfway through continues without
        // a jump; during a drag it does nothing and the drag's value stands.
        if (!queueDragging.value) animate(queueReveal.floatValue, if (queueOpen.value) 1f else 0f) { v, _ -> queueReveal.floatValue = v }
    }

    // Luminance of the artwork's top decides whether the top bar needs a scrim to stay readable.
    var luminance by remember(song.thumbnailUrl) { mutableFloatStateOf(0f) }
    LaunchedEffect(song.thumbnailUrl) {
        // No artwork URL leaves the luminance at 0.
        val url = song.artworkAt(544) ?: return@LaunchedEffect
        // Hardware bitmaps cannot have their pixels read, so the request asks for a software one
        // at 160 px.
        val request = ImageRequest.Builder(context).data(url).size(160).allowHardware(false).build()
        SingletonImageLoader.get(context).execute(request).image?.let { luminance = artworkLuminance(it.toBitmap()) }
    }

    // Polled because the position changes without player events, so the listener's counter would
    // not refresh it.
    var position by remember { mutableLongStateOf(controller.currentPosition) }
    // Null unless the seek thumb is being dragged; otherwise the fraction 0..1 the thumb has been
    // moved to.
    var seeking by remember { mutableStateOf<Float?>(null) }
    LaunchedEffect(controller) {
        while (true) {
            position = controller.currentPosition
            delay(500)
        }
    }

    val screenHeight = remember { mutableIntStateOf(0) }
    val dismissDrag = remember { mutableFloatStateOf(0f) }
    // Made once; it gets the screen height and writes the drag offset that moves the whole screen
    // below.
    val dismiss = remember { DismissDragHandler({ close() }, screenHeight, dismissDrag) }
    // The queue's drag gestures share the reveal, drag flags and band bounds with the effects
    // above.
    val queueGestures = QueueDragPointerInput(
        panelScrolling, showAudioPipeline, queueOpen, lyricsOpen, queueDragging, queueReleased, queueReveal,
        haptics, bandSpace, bandTop, bandBottom,
    )

    Box(
        Modifier.fillMaxSize()
            .onSizeChanged { screenHeight.intValue = it.height }
            .graphicsLayer { translationY = dismissDrag.floatValue }
            .pointerInput(panelScrolling, queueGestures)
            .revealLyricsControlsOnTap(lyricsOpen.value && controlsHidden) { controlsHidden = false }
            .testTag("nowPlaying"),
    ) {
        ArtworkBackdrop(palette, song.thumbnailUrl, Modifier.matchParentSize(), fillAlpha = 0.75f, size = 160)
        // Full-bleed artwork fills a square at the top behind the bar, but not while the lyrics
        // show.
        if (fullBleed && !lyricsOpen.value) {
            Box(Modifier.fillMaxWidth().aspectRatio(1f)) {
                AsyncImage(song.artworkAt(1080), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
                // Above 0.6 the artwork's top is light, so a dark gradient keeps the white top bar
                // readable.
                if (luminance > 0.6f) {
                    Box(Modifier.fillMaxWidth().height(120.dp).background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.45f), Color.Transparent))))
                }
            }
        }
        CompositionLocalProvider(LocalContentColor provides Color.White) {
            Column(Modifier.fillMaxSize().systemBarsPadding()) {
                // The dismiss handler serves as both the pointer key and the handler, so only this
                // bar starts a drag-down close.
                Row(Modifier.fillMaxWidth().height(48.dp).pointerInput(dismiss, dismiss), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose) { Icon(Icons.Rounded.KeyboardArrowDown, stringResource(R.string.close)) }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { PartyBadgeChip() }
                    if (song.isFromYouTube()) {
                        // Disabled while a switch runs, so a second tap cannot start another.
                        val switching = switchingAudioVersion.value
                        // On the main thread, as the controller asks, like "Prefer music only"'s switch.
                        TextButton(onClick = { scope.launch(Dispatchers.Main) { switchAudioVersion(controller, switchingAudioVersion, keepVideoId, convertedFromVideo, convertedAudioId, song) } }, enabled = !switching) {
                            Text(stringResource(if (switching) R.string.converting_to_audio else R.string.convert_to_audio), color = Color.White)
                        }
                    }
                    IconButton(onClick = { openSheet(song) }) { Icon(Icons.Rounded.MoreVert, stringResource(R.string.more)) }
                }
                Box(
                    Modifier.weight(1f).fillMaxWidth().onGloballyPositioned {
                        bandSpace.value = it
                        // Root-relative top and bottom of the band, refreshed on every layout
                        // pass.
                        it.boundsInRoot().let { b -> bandTop.floatValue = b.top; bandBottom.floatValue = b.bottom }
                    },
                ) {
                    if (lyricsOpen.value) {
                        // The panel reads the controller's position directly on each frame rather
                        // than this screen's 500 ms poll, and a tap on a line seeks the player to
                        // it.
                        LyricsPanel(song, duration, { controller.currentPosition }, { controller.seekTo(it) })
                    } else if (!fullBleed) {
                        val shape = RoundedCornerShape(12.dp)
                        AsyncImage(
                            song.artworkAt(1080), null,
                            Modifier.align(Alignment.Center).padding(24.dp).aspectRatio(1f).clip(shape).thumbnailBorder(shape),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // Composed only while the reveal is above 0, so a closed queue leaves the
                    // composition and its scroll position starts over when reopened.
                    if (queueReveal.floatValue > 0f) {
                        QueuePanel(controller, queue, currentIndex, autoplayStart, autoplay, queueOpen, queueReveal.floatValue) { panelScrolling = it }
                    }
                }
                // The controls hide only in lyrics mode; with the artwork they always show.
                if (!(lyricsOpen.value && controlsHidden)) {
                    Column(Modifier.padding(horizontal = 24.dp, vertical = 8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                ExplicitSongTitle(song, MaterialTheme.typography.titleLarge, Color.White)
                                Text(song.artist, style = MaterialTheme.typography.bodyLarge, color = Color.White.copy(alpha = 0.7f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            // Liking needs a signed-in cookie and a song that isn't a device file.
                            if (Innertube.cookie != null && song.localUri == null) {
                                val status = likeStatusOf(song)
                                val liked = status == LikeStatus.LIKE
                                // Toggles between LIKE and INDIFFERENT, passing the status it is
                                // replacing.
                                IconButton(onClick = { scope.launch { rateSong(song, if (liked) LikeStatus.INDIFFERENT else LikeStatus.LIKE, status) } }) {
                                    Icon(if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, stringResource(if (liked) R.string.remove_from_liked else R.string.like))
                                }
                            }
                        }
                        // The thumb follows the drag while seeking, otherwise the polled position:
                        // 90 s into a 180 s song gives 0.5, and an unknown duration gives 0.
                        val shown = seeking ?: if (duration > 0) position.toFloat() / duration else 0f
                        // The player seeks only on release, to fraction × duration (0.25 of 200000
                        // ms is 50000 ms); seeking is then cleared so the polled position takes
                        // over.
                        Slider(
                            value = shown.coerceIn(0f, 1f),
                            onValueChange = { seeking = it },
                            onValueChangeFinished = {
                                seeking?.let { controller.seekTo((it * duration).toLong()) }
                                seeking = null
                            },
                        )
                        Row {
                            // Elapsed time follows the thumb, so the label previews the target
                            // while dragging.
                            Text(time((shown * duration).toLong()), style = MaterialTheme.typography.labelMedium)
                            Spacer(Modifier.weight(1f))
                            Text(time(duration), style = MaterialTheme.typography.labelMedium)
                        }
                        if (showNerdStats) NerdStatsLine(showAudioPipeline)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            val shuffle = controller.shuffleModeEnabled
                            IconButton(onClick = { controller.shuffleModeEnabled = !shuffle }) {
                                Icon(Icons.Rounded.Shuffle, stringResource(R.string.shuffle), tint = lit(shuffle))
                            }
                            IconButton(onClick = controller::seekToPrevious) {
                                Icon(Icons.Rounded.SkipPrevious, stringResource(R.string.previous_track), Modifier.size(36.dp))
                            }
                            val playing = controller.isPlaying
                            // The handler is picked at composition from isPlaying, which the event
                            // counter refreshes.
                            IconButton(onClick = if (playing) controller::pause else controller::play, Modifier.size(72.dp)) {
                                Icon(if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, stringResource(if (playing) R.string.pause else R.string.play), Modifier.size(56.dp))
                            }
                            IconButton(onClick = controller::seekToNext) {
                                Icon(Icons.Rounded.SkipNext, stringResource(R.string.next_track), Modifier.size(36.dp))
                            }
                            val repeat = controller.repeatMode
                            // Repeat cycles OFF → ALL → ONE → OFF; the icon is dimmed only when
                            // off.
                            IconButton(onClick = {
                                controller.repeatMode = when (repeat) { Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL; Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE; else -> Player.REPEAT_MODE_OFF }
                            }) {
                                Icon(
                                    if (repeat == Player.REPEAT_MODE_ONE) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                                    stringResource(when (repeat) { Player.REPEAT_MODE_ONE -> R.string.repeat_one; Player.REPEAT_MODE_ALL -> R.string.repeat_all; else -> R.string.repeat_off }),
                                    tint = lit(repeat != Player.REPEAT_MODE_OFF),
                                )
                            }
                        }
                        if (!hideVolume) VolumeSlider()
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            // Toggling the lyrics also closes the queue.
                            IconButton(onClick = { lyricsOpen.value = !lyricsOpen.value; queueOpen.value = false }) {
                                Icon(Icons.Rounded.Lyrics, stringResource(if (lyricsOpen.value) R.string.close_lyrics else R.string.open_lyrics),
                                    tint = lit(lyricsOpen.value))
                            }
                            IconButton(onClick = { haptics.play(Haptic.Expand); queueOpen.value = !queueOpen.value }) {
                                Icon(Icons.AutoMirrored.Rounded.QueueMusic, stringResource(R.string.queue),
                                    tint = lit(queueOpen.value))
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The queue over the artwork: the listener's songs, then the autoplay suggestions. */
@Composable
private fun QueuePanel(
    controller: MediaController,
    queue: List<MediaItem>,
    currentIndex: Int,
    autoplayStart: Int,
    autoplay: Boolean,
    queueOpen: MutableState<Boolean>,
    reveal: Float,
    onScrolling: (Boolean) -> Unit,
) {
    // A song may be queued twice, so each entry's key counts its earlier copies.
    val keys = remember(queue) {
        // Counts each media id as it appears: a queue of a, b, a gives the keys a#1, b#1, a#2.
        val seen = mutableMapOf<String, Int>()
        queue.map { "${it.mediaId}#${seen.merge(it.mediaId, 1, Int::plus)}" }
    }
    // Maps each key to its song, so rows look songs up by key after drags reorder them.
    val songs = remember(queue) { keys.zip(queue.map { it.toSong() }).toMap() }
    val listState = rememberLazyListState()
    // Sends the moved item's index and the new order to the session; the returned future is
    // dropped and the lambda yields Unit.
    val reorder = remember(controller) {
        { from: Int, order: IntArray ->
            controller.sendCustomCommand(
                SessionCommand(ACTION_REORDER_QUEUE, Bundle.EMPTY),
                bundleOf(EXTRA_REORDER_FROM to from, EXTRA_REORDER_ORDER to order),
            )
            Unit
        }
    }
    // One drag state per section, sharing the list and the reorder command.
    val manualDrag = remember { QueueDragState(listState, reorder) }
    val autoplayDrag = remember { QueueDragState(listState, reorder) }
    LaunchedEffect(keys, autoplayStart, currentIndex) {
        // With ten items and autoplay from index 6, the manual state gets keys 0 to 5 counted from
        // index 0, and the autoplay state keys 6 to 9 counted from 6.
        manualDrag.update(keys.take(autoplayStart), 0, currentIndex + 1)
        autoplayDrag.update(keys.drop(autoplayStart), autoplayStart, 0)
    }
    // Reports scrolling up to the screen, whose gesture input is keyed on it.
    LaunchedEffect(listState) { snapshotFlow { listState.isScrollInProgress }.collect(InlineQueueBoolCollector(onScrolling)) }
    for (drag in listOf(manualDrag, autoplayDrag)) {
        // Starts scrolling the list when a drag state's auto-scroll speed becomes nonzero and is
        // cancelled when it returns to 0.
        LaunchedEffect(drag, drag.autoScrollSpeed != 0f) {
            if (drag.autoScrollSpeed != 0f) listState.scroll { autoScrollQueue(this, drag) }
        }
    }
    // Jumping seeks to the item's default position and starts playback.
    val jumpTo: (Int) -> Unit = remember(controller) { { controller.seekToDefaultPosition(it); controller.play() } }
    val remove: (Int) -> Unit = remember(controller) { { controller.removeMediaItem(it) } }
    // Keys a drag state still holds from an older queue are dropped, so getValue below never
    // misses.
    val manualKeys = manualDrag.keys.filter { it in songs }
    val manual = manualKeys.map { songs.getValue(it) }
    val autoKeys = autoplayDrag.keys.filter { it in songs }
    val auto = autoKeys.map { songs.getValue(it) }

    // Slides up by the reveal: at 0.25 the panel sits three quarters of its height below its
    // place.
    Column(Modifier.fillMaxSize().graphicsLayer { translationY = (1f - reveal) * size.height }.background(Color.Black.copy(alpha = 0.72f))) {
        Spacer(Modifier.height(ART_BOX_TOP_PAD))
        // A tap on the header closes the queue.
        Row(
            Modifier.fillMaxWidth().height(HEADER_HEIGHT).clickable { queueOpen.value = false }.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.up_next), style = MaterialTheme.typography.titleMedium)
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f).testTag("queue"), state = listState) {
            items(manual.size, key = ItemKeyLookup({ i, _ -> manualKeys[i] }, manual), contentType = ItemTypeLookup(manual)) {
                // The current song's row is found by its key, -1 when the current item is not in
                // the manual section.
                QueueItemContent(manual, manualKeys, manualDrag, manualKeys.indexOf(keys.getOrNull(currentIndex)), currentIndex + 1, jumpTo, remove).invoke(this, it)
            }
            // The autoplay heading shows when autoplay is on or suggestions remain in the queue.
            if (autoplay || auto.isNotEmpty()) item(key = "autoplay") {
                Column(Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.autoplay), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.autoplay_queue_description), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.7f))
                }
            }
            // Autoplay row i is queue item autoplayStart + i: with suggestions from 6, row 2 jumps
            // to or removes item 8.
            items(auto.size, key = ItemKeyLookup({ i, _ -> autoKeys[i] }, auto), contentType = ItemTypeLookup(auto)) { i ->
                val key = autoKeys[i]
                val dragging = autoplayDrag.draggedKey == key
                InlineQueueRow(
                    song = auto[i],
                    isCurrent = false,
                    onJumpTo = remember(jumpTo, i, autoplayStart) { AutoplayJumpToAction(jumpTo, autoplayStart + i) },
                    onRemove = remember(remove, i, autoplayStart) { AutoplayRemoveAction(remove, autoplayStart + i) },
                    modifier = Modifier.zIndex(if (dragging) 1f else 0f)
                        .graphicsLayer(remember(dragging, autoplayDrag) { AutoplayGraphicsLayer(dragging, autoplayDrag) })
                        .then(if (autoplayDrag.draggedKey == null) Modifier.animateItem() else Modifier),
                    isDraggable = true,
                    isDragging = dragging,
                    onDragStart = remember(autoplayDrag, key) { AutoplayDragStartAction(autoplayDrag, key) },
                    onDrag = remember(autoplayDrag) { AutoplayDragOnDrag(autoplayDrag) },
                    onDragEnd = remember(autoplayDrag) { AutoplayDragOnDragEnd(autoplayDrag) },
                )
            }
        }
    }
}

/** The stream's format when the nerd stats setting is on; a tap unfolds the rest of it. */
@Composable
private fun NerdStatsLine(expanded: MutableState<Boolean>) {
    // Nothing is shown until stats are known.
    val s = NerdStats.current.collectAsStateWithLifecycle().value ?: return
    // The short form holds codec, bitrate and sample rate (44100 Hz reads 44.1 kHz); expanded adds
    // bit depth, channels and source name, and unknown values are dropped.
    val parts = listOfNotNull(NerdStats.codecLabel(s.mimeType), s.bitrateKbps?.let { "$it kbps" }, s.sampleRateHz?.let { "${it / 1000f} kHz" }) +
        if (expanded.value) listOfNotNull(s.bitDepth?.let { "$it-bit" }, s.channels?.let { "$it ch" }, s.sourceName) else emptyList()
    Text(parts.joinToString(" · "), Modifier.clickable { expanded.value = !expanded.value }.padding(vertical = 4.dp),
        style = MaterialTheme.typography.labelMedium, color = Color.White.copy(alpha = 0.7f))
}

/** The media volume, following the system's (hardware keys too) except while being dragged. */
@Composable
private fun VolumeSlider() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val audio = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // At least 1, so the fractions below never divide by zero.
    val max = remember { mutableIntStateOf(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)) }
    // The volume as a fraction: step 7 of 15 gives about 0.47.
    val level = remember { mutableFloatStateOf(audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max.intValue) }
    val dragging = remember { mutableStateOf(false) }
    // The receiver updates level from system volume changes, including the hardware keys; it is
    // registered as not exported, and its unregister is this effect's disposal.
    DisposableEffect(context) {
        val receiver = VolumeChangeReceiver(audio, dragging, max, level)
        ContextCompat.registerReceiver(context, receiver, IntentFilter("android.media.VOLUME_CHANGED_ACTION"), ContextCompat.RECEIVER_NOT_EXPORTED)
        UnregisterVolumeReceiver(this, context, receiver)
    }
    // The value the slider shows, animated towards level except while the listener drags it.
    val volume = remember { Animatable(level.floatValue) }
    // Skipped while dragging, so a volume change arriving from the system cannot pull the thumb
    // away from the finger.
    LaunchedEffect(level.floatValue) { if (!dragging.value) volume.animateTo(level.floatValue) }
    // Each drag step snaps the thumb and sets the stream to the nearest step with no system UI
    // (0.5 of 15 rounds to 8); on release the real level is read back, e.g. 8/15 ≈ 0.53, and the
    // thumb animates to that step.
    Slider(
        value = volume.value,
        onValueChange = { v ->
            dragging.value = true
            scope.launch { VolumeSnapAction(volume, v).invoke(this) }
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, (v * max.intValue).roundToInt(), 0)
        },
        onValueChangeFinished = {
            dragging.value = false
            level.floatValue = audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max.intValue
        },
    )
}

/** The equalizer over the player, opened from the player's song actions. */
@Composable
fun EqualizerOverlay(onClose: () -> Unit) {
    val view = LocalView.current
    // Back closes the equalizer while it is shown.
    DisposableEffect(view) { OverlayBackUnregister(view, OverlayBack.register(view, onClose)) }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).clickable(enabled = false) {}) {
        // The equalizer gets the system bars' insets as padding, since the overlay fills the whole
        // screen.
        EqualizerScreen(WindowInsets.systemBars.asPaddingValues())
    }
}
