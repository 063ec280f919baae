package com.dorvavik.florobeat.ui.player

import android.graphics.Bitmap

/** Luminance of the artwork's top area. */
internal suspend fun artworkLuminance(bitmap: Bitmap): Float = topAreaLuminance(bitmap)
