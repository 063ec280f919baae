package com.dorvavik.florobeat.ui.theme

import android.graphics.Bitmap
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.toBitmap
import com.dorvavik.florobeat.data.model.artworkAt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The page colours drawn from the artwork at [url] (loaded at [size] px). Until it has loaded,
 * or with no artwork, the theme's own colours.
 */
@Composable
fun rememberArtworkPalette(url: String?, size: Int = 160): ArtworkPalette {
    val context = LocalContext.current
    var seed by remember(url) { mutableStateOf<Seed?>(null) }
    LaunchedEffect(url, size) {
        if (url == null) return@LaunchedEffect
        val request = ImageRequest.Builder(context).data(artworkAt(url, size)).size(size).allowHardware(false).build()
        val image = SingletonImageLoader.get(context).execute(request).image ?: return@LaunchedEffect
        seed = withContext(Dispatchers.Default) { seedOf(image.toBitmap()) }
    }
    val dark = isAppDarkTheme()
    val scheme = MaterialTheme.colorScheme
    return remember(seed, dark, scheme) { paletteOf(seed, dark, scheme) }
}

/** Averages of the whole image and of its border, and its most colourful pixel. */
private fun seedOf(bitmap: Bitmap): Seed {
    // A small copy is plenty for averages and keeps this cheap.
    val n = 24
    val small = Bitmap.createScaledBitmap(bitmap, n, n, true)
    val all = FloatArray(3)
    val edge = FloatArray(3)
    var edges = 0
    var vibrant = Color.Gray
    var best = -1f
    val hsv = FloatArray(3)
    for (y in 0 until n) for (x in 0 until n) {
        val p = small.getPixel(x, y)
        val onEdge = x == 0 || y == 0 || x == n - 1 || y == n - 1
        if (onEdge) edges++
        for ((i, shift) in intArrayOf(16, 8, 0).withIndex()) {
            val c = (p shr shift and 0xFF) / 255f
            all[i] += c
            if (onEdge) edge[i] += c
        }
        android.graphics.Color.colorToHSV(p, hsv)
        // Saturated and bright wins; a grey or near-black pixel never does.
        val score = hsv[1] * hsv[2]
        if (score > best) { best = score; vibrant = Color(p) }
    }
    return Seed(
        dominant = Color(all[0] / (n * n), all[1] / (n * n), all[2] / (n * n)),
        vibrant = vibrant,
        edge = Color(edge[0] / edges, edge[1] / edges, edge[2] / edges),
    )
}

private fun paletteOf(seed: Seed?, dark: Boolean, scheme: ColorScheme): ArtworkPalette = when {
    seed == null -> ArtworkPalette(
        background = scheme.background,
        wash = scheme.surfaceVariant,
        elevated = scheme.surface,
        accent = scheme.primary,
        onBackground = scheme.onBackground,
        onBackgroundVariant = scheme.onSurfaceVariant,
        divider = scheme.outlineVariant,
    )
    // Dark pages keep the artwork's hue deep enough for white text; the accent is lifted to show.
    dark -> {
        val background = lerp(Color.Black, seed.dominant, 0.3f)
        ArtworkPalette(
            background = background,
            wash = lerp(Color.Black, seed.edge, 0.45f),
            elevated = lerp(background, Color.White, 0.08f),
            accent = lerp(seed.vibrant, Color.White, 0.3f),
            onBackground = Color.White,
            onBackgroundVariant = Color.White.copy(alpha = 0.7f),
            divider = Color.White.copy(alpha = 0.1f),
        )
    }
    else -> ArtworkPalette(
        background = lerp(Color.White, seed.dominant, 0.08f),
        wash = lerp(Color.White, seed.edge, 0.2f),
        elevated = Color.White,
        accent = lerp(seed.vibrant, Color.Black, 0.3f),
        onBackground = scheme.onBackground,
        onBackgroundVariant = scheme.onSurfaceVariant,
        divider = scheme.outlineVariant,
    )
}
