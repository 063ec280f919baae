package com.dorvavik.florobeat.ui.theme

import androidx.compose.ui.graphics.Color

/** One seed resolved into its distinct spatial roles. */
internal data class Seed(val dominant: Color, val vibrant: Color, val edge: Color)
