package com.dorvavik.florobeat.ui.components

import androidx.compose.ui.unit.Dp

/** Grid geometry: column count and card width. */
data class LibraryGridSpec(
    val columns: Int,
    val cardWidth: Dp,
)
