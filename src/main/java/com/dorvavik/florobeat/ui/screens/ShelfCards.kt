/*
 * Compose cards and headings for shelves of ShelfItem. ShelfCard and RecentlyPlayedCard use the
 * app's Material colours at fixed widths, while SectionHeading and SectionCard take their colours
 * from an ArtworkPalette. Each card is a Column whose click and optional long press cover the
 * whole card, with Artwork on top and CardText below. Artwork shows a note icon when there is no
 * thumbnail, and artShape gives a circle to items with no videoId and a browseId starting with
 * "UC", and a rounded square to all others.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.data.model.artworkAt
import com.dorvavik.florobeat.ui.components.PAGE_GUTTER
import com.dorvavik.florobeat.ui.theme.ArtworkPalette

/** Artists show round artwork; everything else square with soft corners. */
private fun ShelfItem.artShape(corner: Dp): Shape =
    if (videoId == null && browseId?.startsWith("UC") == true) CircleShape else RoundedCornerShape(corner)

/** The artwork, or a note on a plain tile when the item has none. */
@Composable
private fun Artwork(item: ShelfItem, shape: Shape, tile: Color, modifier: Modifier) {
    // The clip comes before the background, so the tile colour fills only the shape, and it shows
    // behind the image until the image draws.
    Box(modifier.clip(shape).background(tile), contentAlignment = Alignment.Center) {
        val url = item.thumbnailUrl
        if (url == null) {
            Icon(Icons.Rounded.MusicNote, null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // Crop fills the clipped box whatever the source's aspect, cutting off the overflow.
            // The 360 passed to artworkAt is fixed, whatever size the caller gives.
            AsyncImage(artworkAt(url, 360), item.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/**
 * Emits its children straight into the caller's Column, so it must be called inside one; the
 * spacer separates the text from the artwork above it.
 */
@Composable
private fun CardText(item: ShelfItem, title: Color, subtitle: Color) {
    Spacer(Modifier.height(8.dp))
    Text(item.title, color = title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    // A blank subtitle drops its line, so such a card is one text line shorter than its
    // neighbours.
    if (item.subtitle.isNotBlank()) {
        Text(item.subtitle, color = subtitle, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** One card of a home or explore shelf. */
@Composable
fun ShelfCard(item: ShelfItem, onClick: () -> Unit, onLongPress: (() -> Unit)?, modifier: Modifier = Modifier, isPinned: Boolean = false) {
    // The card is 140dp wide, the same as its artwork, so the title ellipsizes at the art's edge.
    // A null onLongPress leaves long press off.
    Column(modifier.width(140.dp).combinedClickable(onLongClick = onLongPress, onClick = onClick)) {
        Box {
            // The Box lets the pin badge draw over the artwork's top end corner, 6dp in.
            Artwork(item, item.artShape(12.dp), MaterialTheme.colorScheme.surfaceVariant, Modifier.size(140.dp))
            if (isPinned) {
                Icon(Icons.Rounded.PushPin, stringResource(R.string.pinned), Modifier.align(Alignment.TopEnd).padding(6.dp).size(18.dp), tint = MaterialTheme.colorScheme.primary)
            }
        }
        CardText(item, MaterialTheme.colorScheme.onBackground, MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A recently played card; the one playing now is marked. */
@Composable
fun RecentlyPlayedCard(item: ShelfItem, isCurrentlyPlaying: Boolean, onClick: () -> Unit, onLongPress: (() -> Unit)?) {
    Column(Modifier.width(112.dp).combinedClickable(onLongClick = onLongPress, onClick = onClick)) {
        Box {
            Artwork(item, item.artShape(10.dp), MaterialTheme.colorScheme.surfaceVariant, Modifier.size(112.dp))
            if (isCurrentlyPlaying) {
                // The badge comes from modifier order: it sits 6dp in from the corner, and the
                // circle is clipped and filled with primary around 4dp of padding plus the 16dp
                // icon, so the filled disc is 24dp across.
                Icon(
                    Icons.Rounded.GraphicEq,
                    stringResource(R.string.now_playing),
                    Modifier.align(Alignment.BottomEnd).padding(6.dp).clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary).padding(4.dp).size(16.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
        CardText(item, MaterialTheme.colorScheme.onBackground, MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A shelf's heading on a page coloured by [palette]; [onShowAll] adds a "show all" arrow. */
@Composable
fun SectionHeading(title: String, palette: ArtworkPalette, onShowAll: (() -> Unit)?) {
    // The click comes before the padding, so a show-all row reacts across its padded area too.
    // With no onShowAll, the row is not clickable at all.
    Row(
        Modifier.fillMaxWidth()
            .then(if (onShowAll != null) Modifier.combinedClickable(onClick = onShowAll) else Modifier)
            .padding(horizontal = PAGE_GUTTER, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title the space the arrow leaves, so a long title ellipsizes before
        // the arrow instead of pushing it off.
        Text(
            title,
            Modifier.weight(1f),
            color = palette.onBackground,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (onShowAll != null) {
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, stringResource(R.string.show_all), tint = palette.onBackgroundVariant)
        }
    }
}

/** A card of a shelf on a page coloured by [palette]. */
@Composable
fun SectionCard(
    item: ShelfItem,
    palette: ArtworkPalette,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.width(140.dp),
    onLongClick: (() -> Unit)? = null,
) {
    // The caller's modifier is used as given, so passing one drops the default 140dp width.
    Column(modifier.combinedClickable(onLongClick = onLongClick, onClick = onClick)) {
        // fillMaxWidth with aspectRatio(1f) keeps the art square at any card width, and an empty
        // tile uses the palette's elevated colour.
        Artwork(item, item.artShape(12.dp), palette.elevated, Modifier.fillMaxWidth().aspectRatio(1f))
        CardText(item, palette.onBackground, palette.onBackgroundVariant)
    }
}
