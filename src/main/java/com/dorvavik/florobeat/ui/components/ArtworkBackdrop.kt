package com.dorvavik.florobeat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.dorvavik.florobeat.data.model.artworkAt
import com.dorvavik.florobeat.ui.theme.ArtworkPalette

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
