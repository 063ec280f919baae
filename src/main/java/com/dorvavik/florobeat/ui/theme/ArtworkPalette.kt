package com.dorvavik.florobeat.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Page-wide atmosphere colors: background, elevated surfaces, accent and the content colors
 * drawn on top of them.
 *
 * - [background] / [wash]: page background layers.
 * - [elevated]: surfaces placed on top of the background.
 * - [accent]: the accent color.
 */
data class ArtworkPalette(
    val background: Color,
    val wash: Color,
    val elevated: Color,
    val accent: Color,
    val onBackground: Color,
    val onBackgroundVariant: Color,
    val divider: Color,
)
