/*
 * Draws one track as a list row, and reuses that row for playlists in a picker. The row chains an
 * optional swipe detector, tap and long-press handling, then lays out a 48 dp leading box, a title
 * and subtitle column, and an optional downloaded icon. The leading box picks between the track
 * number, the artwork and an equalizer mark from trackNumber and isPlaying, so album lists and
 * other lists share one layout.
 */
package com.dorvavik.florobeat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.model.UserPlaylist
import com.dorvavik.florobeat.data.model.artworkAt

/** Where a divider under a song row starts: past the artwork, under the text. */
val ROW_DIVIDER_INSET = 76.dp

/**
 * One track in a list: artwork (or its number on an album), title, artist and length. The current
 * track is tinted, and marked while it plays; a swipe to the right calls [onSwipe].
 */
@Composable
fun SongRow(
    song: Song,
    onClick: () -> Unit,
    onLongPress: (() -> Unit)? = null,
    onSwipe: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    badgeColor: Color = Color.Transparent,
    trackNumber: Int? = null,
    secondaryTextColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    downloadedTint: Color? = null,
    isCurrent: Boolean = false,
    isPlaying: Boolean = false,
    equalizerTint: Color = MaterialTheme.colorScheme.primary,
) {
    // Keyed on onSwipe, so a new callback restarts the detector; with a null onSwipe no gesture
    // handler is added at all.
    val swipe = if (onSwipe == null) Modifier else Modifier.pointerInput(onSwipe) {
        var dragged = 0f
        // Drags add up for each gesture, and only a net rightward travel over 96 dp fires at its
        // end: moves of 60 dp and 50 dp right sum to 110 dp and call onSwipe, while any leftward
        // or shorter net drag does nothing.
        detectHorizontalDragGestures(onDragStart = { dragged = 0f }, onDragEnd = { if (dragged > 96.dp.toPx()) onSwipe() }) { _, d -> dragged += d }
    }
    // The badge colour is set before the padding, so it fills the whole row and not only the
    // content.
    Row(
        modifier.fillMaxWidth().background(badgeColor).then(swipe)
            .combinedClickable(onLongClick = onLongPress, onClick = onClick)
            .padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)), contentAlignment = Alignment.Center) {
            // An album row shows its number until it plays and then only the equalizer; artwork is
            // drawn only when there is no track number, and a row with neither a number nor a
            // thumbnail leaves the box empty unless it plays.
            when {
                trackNumber != null && !isPlaying -> Text("$trackNumber", color = if (isCurrent) equalizerTint else secondaryTextColor, fontSize = 15.sp)
                song.thumbnailUrl != null && trackNumber == null ->
                    AsyncImage(artworkAt(song.thumbnailUrl, 120), null, Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant))
            }
            // On a row without a track number, the playing mark is drawn over the artwork.
            if (isPlaying) Icon(Icons.Rounded.GraphicEq, null, Modifier.size(22.dp), tint = equalizerTint)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                song.title,
                color = if (isCurrent) equalizerTint else MaterialTheme.colorScheme.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank artist is dropped: artist "" with duration "3:12" shows "3:12", and with
            // both missing the line is empty.
            Text(
                listOfNotNull(song.artist.ifBlank { null }, song.duration).joinToString(" • "),
                color = secondaryTextColor,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The downloaded mark appears only when the caller passes a tint for it.
        downloadedTint?.let { Icon(Icons.Rounded.DownloadDone, null, Modifier.size(18.dp), tint = it) }
    }
}

/** A playlist in the add-to-playlist picker, drawn like a song row. */
@Composable
fun PlaylistRow(playlist: UserPlaylist, onClick: () -> Unit) {
    // Passes the playlist's id, title, subtitle and thumbnail in order to Song's constructor; with
    // no long press, swipe or track number, the row shows the thumbnail and the subtitle line.
    SongRow(Song(playlist.browseId, playlist.title, playlist.subtitle, playlist.thumbnailUrl), onClick)
}
