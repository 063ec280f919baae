/*
 * Builds the per-song action sheet and the sleep timer picker shown inside it. SongActionsSheet
 * picks which rows to show from the song's fields, the sign-in flag and which optional callbacks
 * are non-null, and wraps them in TintedSheet so every row shares one artwork-derived palette.
 * DownloadRow and the sleep timer rows read shared state from Downloads and SleepTimer flows, so
 * they redraw when those objects change without the caller passing anything in. A local flag swaps
 * the whole action list for SleepTimerPicker, and each picker choice sets it back. ActionRow,
 * SheetTrackHeader and SheetHeading are public, while the other helpers are private to this sheet.
 */
package com.dorvavik.florobeat.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.automirrored.rounded.PlaylistPlay
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.Downloading
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlaylistRemove
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.ThumbDown
import androidx.compose.material.icons.rounded.ThumbDownOffAlt
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.model.LikeStatus
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.artworkAt
import com.dorvavik.florobeat.download.DownloadState
import com.dorvavik.florobeat.download.Downloads
import com.dorvavik.florobeat.download.savedUri
import com.dorvavik.florobeat.playback.SleepTimer
import com.dorvavik.florobeat.ui.theme.ArtworkPalette
import com.dorvavik.florobeat.ui.theme.rememberArtworkPalette
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Only the top corners are rounded, so the sheet meets the screen's bottom edge square;
 * TintedSheet clips both the backdrop and the content with it.
 */
private val SHEET_SHAPE = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)

/**
 * Action sheet for a single song, tinted from its artwork. The sleep timer row swaps
 * the sheet's content for the timer picker.
 */
@Composable
fun SongActionsSheet(
    song: Song,
    signedIn: Boolean,
    likeStatus: LikeStatus,
    onPlayNext: () -> Unit,
    onAddToQueue: () -> Unit,
    onStartRadio: () -> Unit,
    onDownload: () -> Unit,
    onToggleLike: () -> Unit,
    onToggleDislike: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onOpenAlbum: (String) -> Unit,
    onOpenArtist: (String) -> Unit,
    modifier: Modifier = Modifier,
    onRemoveFromPlaylist: (() -> Unit)? = null,
    showSleepTimer: Boolean = false,
    onRollbackToOriginal: (() -> Unit)? = null,
    onUpgradeQuality: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    onCopyLog: (() -> Unit)? = null,
    onLyricsOffset: (() -> Unit)? = null,
    onEqualizer: (() -> Unit)? = null,
    resolvingLinks: Boolean = false,
) {
    // Held with remember, so reopening the picker after the sheet leaves composition starts again
    // on the action list.
    var showTimer by remember { mutableStateOf(false) }
    // The 160 size matches the backdrop and the header thumbnail, so the tint is taken from the
    // same artwork size the sheet shows.
    val palette = rememberArtworkPalette(song.thumbnailUrl, size = 160)
    val liked = likeStatus == LikeStatus.LIKE
    val disliked = likeStatus == LikeStatus.DISLIKE
    // Any non-null localUri counts as local: local songs get no like, dislike or playlist rows and
    // no share row, and DownloadRow treats them as offline.
    val isLocal = song.localUri != null
    TintedSheet(palette, song.thumbnailUrl, modifier) {
        // The early return exits only the content lambda, so while the picker is open none of the
        // action rows below are composed.
        if (showTimer) {
            SleepTimerPicker(palette, onBack = { showTimer = false })
            return@TintedSheet
        }
        SheetTrackHeader(song, subtitleColor = palette.onBackgroundVariant)
        HorizontalDivider(thickness = 0.5.dp, color = palette.divider)
        // Reverting to the original takes precedence over offering a quality upgrade.
        (onRollbackToOriginal ?: onUpgradeQuality)?.let { onQuality ->
            ActionRow(
                if (onRollbackToOriginal != null) Icons.AutoMirrored.Rounded.Undo else Icons.Rounded.HighQuality,
                stringResource(if (onRollbackToOriginal != null) R.string.revert_to_original else R.string.upgrade_quality),
                accent = palette.accent,
                onClick = onQuality,
            )
            // This divider is drawn only when one of the two quality rows was shown, so an empty
            // section never leaves a stray line.
            HorizontalDivider(Modifier.padding(vertical = 6.dp), thickness = 0.5.dp, color = palette.divider)
        }
        // Like, dislike and playlist actions need an account and a remote song; when either is
        // missing the whole block, including its closing divider, is skipped.
        if (signedIn && !isLocal) {
            ActionRow(
                if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                stringResource(if (liked) R.string.remove_from_liked else R.string.like),
                tint = if (liked) palette.accent else null,
                accent = palette.accent,
                onClick = onToggleLike,
            )
            // Liked and disliked are read from the same likeStatus, so at most one of these two
            // rows can show its filled, accent-tinted state at a time.
            ActionRow(
                if (disliked) Icons.Rounded.ThumbDown else Icons.Rounded.ThumbDownOffAlt,
                stringResource(if (disliked) R.string.undo_dislike else R.string.dislike),
                tint = if (disliked) palette.accent else null,
                accent = palette.accent,
                onClick = onToggleDislike,
            )
            ActionRow(
                Icons.AutoMirrored.Rounded.PlaylistAdd,
                stringResource(R.string.add_to_playlist),
                accent = palette.accent,
                onClick = onAddToPlaylist,
            )
            // The remove row appears only when the caller passes a callback, which leaves it to
            // the caller to decide which screens offer removal.
            onRemoveFromPlaylist?.let {
                ActionRow(
                    Icons.Rounded.PlaylistRemove,
                    stringResource(R.string.remove_from_playlist),
                    accent = palette.accent,
                    onClick = it,
                )
            }
            HorizontalDivider(Modifier.padding(vertical = 6.dp), thickness = 0.5.dp, color = palette.divider)
        }
        // isLocal is passed as DownloadRow's isOffline flag, which hides the plain Download row
        // for local songs that have no saved copy.
        DownloadRow(song, palette, isLocal, onDownload)
        ActionRow(
            Icons.Rounded.Radio,
            stringResource(R.string.start_radio),
            accent = palette.accent,
            onClick = onStartRadio,
        )
        ActionRow(
            Icons.AutoMirrored.Rounded.PlaylistPlay,
            stringResource(R.string.play_next),
            accent = palette.accent,
            onClick = onPlayNext,
        )
        ActionRow(
            Icons.AutoMirrored.Rounded.QueueMusic,
            stringResource(R.string.add_to_queue),
            accent = palette.accent,
            onClick = onAddToQueue,
        )
        // The id is copied into a local val so the null check carries into the click lambda. With
        // an id the row is clickable; without one but while links are resolving, a spinner row
        // holds its place; otherwise no row is drawn.
        val albumId = song.albumId
        if (albumId != null) {
            ActionRow(
                Icons.Rounded.Album,
                stringResource(R.string.open_album),
                accent = palette.accent,
                onClick = { onOpenAlbum(albumId) },
            )
        } else if (resolvingLinks) {
            LoadingActionRow(Icons.Rounded.Album, stringResource(R.string.open_album), palette)
        }
        // Same three-way choice as the album row: clickable with an id, a spinner while resolving,
        // or nothing.
        val artistId = song.artistId
        if (artistId != null) {
            ActionRow(
                Icons.Rounded.Person,
                stringResource(R.string.open_artist),
                accent = palette.accent,
                onClick = { onOpenArtist(artistId) },
            )
        } else if (resolvingLinks) {
            LoadingActionRow(Icons.Rounded.Person, stringResource(R.string.open_artist), palette)
        }
        // The row's value shows the running timer status, and tapping it only flips showTimer; the
        // picker itself starts and stops the timer.
        if (showSleepTimer) {
            ActionRow(
                Icons.Rounded.Bedtime,
                stringResource(R.string.sleep_timer),
                value = sleepTimerStatus(),
                accent = palette.accent,
                onClick = { showTimer = true },
            )
        }
        onLyricsOffset?.let {
            ActionRow(
                Icons.Rounded.Tune,
                stringResource(R.string.lyrics_offset),
                accent = palette.accent,
                onClick = it,
            )
        }
        onEqualizer?.let {
            ActionRow(
                Icons.Rounded.GraphicEq,
                stringResource(R.string.equalizer),
                accent = palette.accent,
                onClick = it,
            )
        }
        // Share stays hidden for local songs even when the caller supplies a callback.
        if (!isLocal) {
            onShare?.let {
                ActionRow(
                    Icons.Rounded.Share,
                    stringResource(R.string.share),
                    accent = palette.accent,
                    onClick = it,
                )
            }
        }
        onCopyLog?.let {
            ActionRow(
                Icons.Rounded.BugReport,
                stringResource(R.string.copy_log),
                accent = palette.accent,
                onClick = it,
            )
        }
        // Bottom padding so the last row is not flush with the sheet's edge.
        Spacer(Modifier.height(24.dp))
    }
}

/** Bottom-sheet surface over the artwork backdrop, capped at 85% of the screen height. */
@Composable
private fun TintedSheet(
    palette: ArtworkPalette,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Height cap for the sheet column: with screenHeightDp = 800 the cap is 680dp, and longer
    // content scrolls inside it.
    val screenHeight = (LocalConfiguration.current.screenHeightDp * 0.85f).dp
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(SHEET_SHAPE),
        contentAlignment = Alignment.TopStart,
    ) {
        // matchParentSize makes the backdrop take the size the column gives the Box instead of
        // setting it, so the artwork always fills exactly the sheet's area.
        ArtworkBackdrop(palette, imageUrl, Modifier.matchParentSize(), fillAlpha = 0.75f, size = 160)
        // heightIn caps this column, and only the inner column scrolls, so the drag handle stays
        // fixed above the scrolling rows.
        Column(Modifier.fillMaxWidth().heightIn(max = screenHeight)) {
            // The drag handle marking this as a bottom sheet, painted in the palette's own
            // foreground rather than the app theme's.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier
                        .size(width = 34.dp, height = 4.dp)
                        .clip(CircleShape)
                        .background(palette.onBackground.copy(alpha = 0.35f)),
                )
            }
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) { content() }
        }
    }
}

/** Download state of the song: queued, running, failed, saved, or a plain download action. */
@Composable
private fun DownloadRow(song: Song, palette: ArtworkPalette, isOffline: Boolean, onDownload: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val active by Downloads.active.collectAsStateWithLifecycle()
    val saved by Downloads.saved.collectAsStateWithLifecycle()
    // Starts from the saved map's entry parsed as a Uri, then replaces it with the result of
    // Downloads.savedUri. It restarts whenever the song id or its saved entry changes, and a null
    // result brings the plain Download row back for non-local songs.
    val savedUri by produceState<Uri?>(initialValue = saved[song.videoId]?.let(Uri::parse), song.videoId, saved[song.videoId]) {
        value = Downloads.savedUri(context, song.videoId)
    }
    // Keyed on the video id, so the effect is disposed and created again when the row shows a
    // different song or leaves composition; what happens on disposal is defined by the result
    // SongDownloadDisposer returns.
    DisposableEffect(song.videoId) { SongDownloadDisposer(song) }

    // An active download always wins over the saved state. Queued and Running rows cancel on tap;
    // a Running row shows a percentage only once progress is above zero, so fraction 0.456 shows
    // "45%" because toInt truncates. Failed shows the reason and retries through onDownload.
    when (val state = active[song.videoId]) {
        is DownloadState.Queued -> ActionRow(
            Icons.Rounded.Downloading,
            stringResource(R.string.queued),
            value = stringResource(R.string.cancel),
            accent = palette.accent,
            onClick = { Downloads.cancel(song.videoId) },
        )
        is DownloadState.Running -> ActionRow(
            Icons.Rounded.Downloading,
            stringResource(R.string.download_notification_title),
            value = if (state.fraction > 0f) "${(state.fraction * 100).toInt()}%" else null,
            tint = palette.accent,
            accent = palette.accent,
            onClick = { Downloads.cancel(song.videoId) },
        )
        is DownloadState.Failed -> ActionRow(
            Icons.Rounded.ErrorOutline,
            state.reason,
            value = stringResource(R.string.retry),
            tint = MaterialTheme.colorScheme.error,
            accent = MaterialTheme.colorScheme.error,
            onClick = onDownload,
        )
        // With no active download: a saved copy offers delete, a remote song offers download, and
        // a local song with no saved copy shows no row at all.
        null -> when {
            // Deletion runs in the composition's coroutine scope, so leaving the sheet cancels a
            // delete that has not finished yet.
            savedUri != null -> ActionRow(
                Icons.Rounded.DownloadDone,
                stringResource(R.string.saved_to_downloads),
                value = stringResource(R.string.delete),
                tint = palette.accent,
                accent = palette.accent,
                onClick = { scope.launch { deleteSongDownload(context, song) } },
            )
            !isOffline -> ActionRow(
                Icons.Rounded.Download,
                stringResource(R.string.download),
                accent = palette.accent,
                onClick = onDownload,
            )
        }
    }
}

/** Sleep timer choices: after this song, the presets, and turning the timer off. */
@Composable
private fun SleepTimerPicker(palette: ArtworkPalette, onBack: () -> Unit) {
    val minutes by SleepTimer.minutes.collectAsStateWithLifecycle()
    val afterTrack by SleepTimer.afterTrack.collectAsStateWithLifecycle()
    // Read once and shared by the subtitle here; sleepTimerStatus computes its own copy for the
    // action row.
    val countdown = sleepTimerCountdown()
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, end = 22.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back), tint = MaterialTheme.colorScheme.onBackground)
            }
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.sleep_timer),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    when {
                        // The subtitle prefers a live countdown, then the after-song mode, and
                        // otherwise falls back to a generic hint.
                        countdown != null -> stringResource(R.string.pause_countdown, countdown)
                        afterTrack -> stringResource(R.string.pause_after_song)
                        else -> stringResource(R.string.pause_after_a_while)
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = palette.divider)
        // Every choice starts the timer and then calls onBack, so the sheet returns to the action
        // list with the row's status updated.
        SleepOption(
            label = stringResource(R.string.after_this_song),
            selected = afterTrack,
            accent = palette.accent,
            onClick = {
                SleepTimer.startAfterTrack()
                onBack()
            },
        )
        // 60 minutes gets its own "one hour" string, and every other preset uses the plural
        // resource; 15 gives minute_count at quantity 15. A preset shows as selected only when
        // SleepTimer.minutes equals it exactly.
        SleepTimer.PRESETS.forEach { presetMinutes ->
            val label = if (presetMinutes == 60) {
                stringResource(R.string.one_hour)
            } else {
                pluralStringResource(R.plurals.minute_count, presetMinutes, presetMinutes)
            }
            SleepOption(
                label = label,
                selected = minutes == presetMinutes,
                accent = palette.accent,
                onClick = {
                    SleepTimer.start(presetMinutes)
                    onBack()
                },
            )
        }
        // Turn off is offered only while either mode is active, so an idle timer shows no cancel
        // row.
        if (minutes != null || afterTrack) {
            ActionRow(
                Icons.Rounded.Close,
                stringResource(R.string.turn_off_timer),
                accent = palette.accent,
                onClick = {
                    SleepTimer.cancel()
                    onBack()
                },
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * A picker row with a trailing check mark when selected; its padding matches ActionRow so both
 * kinds of row line up in the same sheet.
 */
@Composable
private fun SleepOption(label: String, selected: Boolean, accent: Color, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The check's content description comes from the running string, since the selected choice
        // is the one currently in effect.
        if (selected) {
            Icon(
                Icons.Rounded.Check,
                stringResource(R.string.running),
                Modifier.size(22.dp),
                tint = accent,
            )
        }
    }
}

/** Status of the sleep timer: the countdown, "after this song", or null when it is off. */
@Composable
private fun sleepTimerStatus(): String? {
    // Priority matches the picker's subtitle: the countdown first, then the after-song label, and
    // null when neither applies, in which case ActionRow shows no value.
    val afterTrack by SleepTimer.afterTrack.collectAsStateWithLifecycle()
    val countdown = sleepTimerCountdown()
    return when {
        countdown != null -> countdown
        afterTrack -> stringResource(R.string.after_this_song)
        else -> null
    }
}

/** Remaining sleep timer time as m:ss, refreshed once a second, or null without a deadline. */
@Composable
private fun sleepTimerCountdown(): String? {
    val deadline by SleepTimer.deadline.collectAsStateWithLifecycle()
    // Keyed on the deadline, so a new deadline cancels the old loop and starts again. Inside the
    // loop the delegated deadline is read afresh each pass, so the loop stops once it turns null
    // and the value is then set to null.
    val remaining by produceState(SleepTimer.remainingMs(), deadline) {
        while (deadline != null) {
            value = SleepTimer.remainingMs()
            delay(1_000)
        }
        value = null
    }
    // Integer division gives whole minutes and seconds: 125_400 ms shows "2:05" and 59_999 ms
    // shows "0:59". Minutes are not wrapped into hours, so 90 minutes shows "90:00". Locale.ROOT
    // keeps the digits ASCII in every locale.
    return remaining?.let {
        String.format(Locale.ROOT, "%d:%02d", it / 60_000, it / 1_000 % 60)
    }
}

/** One action in the sheet: icon, label and an optional value shown in the accent colour. */
@Composable
fun ActionRow(
    icon: ImageVector,
    label: String,
    value: String? = null,
    tint: Color? = null,
    accent: Color = MaterialTheme.colorScheme.primary,
    onClick: () -> Unit,
) {
    // The whole row is the click target, and padding is applied after clickable so the ripple
    // covers the padded area.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label beside it already names the
        // action; without a tint it uses the theme's onBackground colour.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint ?: MaterialTheme.colorScheme.onBackground)
        Spacer(Modifier.width(18.dp))
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodyLarge,
        )
        // A single-line value shown after the weighted label, so a long label wraps or shrinks
        // instead of pushing the value off the row.
        if (value != null) {
            Spacer(Modifier.width(12.dp))
            Text(value, color = accent, style = MaterialTheme.typography.bodyLarge, maxLines = 1)
        }
    }
}

/** Dimmed, non-clickable action row with a spinner, shown while its target is being resolved. */
@Composable
private fun LoadingActionRow(icon: ImageVector, label: String, palette: ArtworkPalette) {
    // It has no clickable modifier, so taps do nothing until the real row replaces it. The 0.4
    // alpha on the icon and label sets it apart from active rows.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = palette.onBackground.copy(alpha = 0.4f))
        Spacer(Modifier.width(18.dp))
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = palette.onBackground.copy(alpha = 0.4f),
            style = MaterialTheme.typography.bodyLarge,
        )
        CircularProgressIndicator(
            Modifier.size(16.dp),
            color = palette.onBackgroundVariant,
            strokeWidth = 2.dp,
        )
    }
}

/** Artwork thumbnail, title and artist at the top of a sheet. */
@Composable
fun SheetTrackHeader(
    song: Song,
    modifier: Modifier = Modifier,
    subtitleColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val shape = RoundedCornerShape(8.dp)
        // The 160 artwork is shown at 52dp. Clipping before the border and background keeps both
        // inside the rounded corners, and surfaceVariant fills the box until the image loads.
        AsyncImage(
            model = song.artworkAt(160),
            contentDescription = null,
            modifier = Modifier
                .size(52.dp)
                .clip(shape)
                .thumbnailBorder(shape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            ExplicitSongTitle(
                song,
                MaterialTheme.typography.titleMedium,
                MaterialTheme.colorScheme.onBackground,
            )
            // The artist line is held to one line with an ellipsis, so a long name never pushes
            // the header taller.
            Text(
                song.artist,
                color = subtitleColor,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * A small section label whose 22dp side inset lines up with the text of ActionRow and SleepOption
 * rows below it.
 */
@Composable
fun SheetHeading(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 22.dp, top = 16.dp, end = 22.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}
