/*
 * Gives the home sections' icons the app's own names, each resolving to a rounded material icon,
 * so a section's look changes by editing one getter here instead of at every use.
 */
package com.dorvavik.florobeat.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Spa
import androidx.compose.material.icons.rounded.TrackChanges
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's own icon names for the home sections, each drawn with the material icon nearest it. */
object FloroBeatIcons {
    /**
     * Every member is a get() property, so each access reads the icon from Icons.Rounded and
     * nothing is stored in the object; all eight names map to different icons.
     */
    val Leaf: ImageVector get() = Icons.Rounded.Spa
    val Heart: ImageVector get() = Icons.Rounded.Favorite
    val Rain: ImageVector get() = Icons.Rounded.WaterDrop
    val Sparkles: ImageVector get() = Icons.Rounded.AutoAwesome
    val Target: ImageVector get() = Icons.Rounded.TrackChanges
    val Moon: ImageVector get() = Icons.Rounded.Bedtime
    val Equalizer: ImageVector get() = Icons.Rounded.GraphicEq
    val Thunder: ImageVector get() = Icons.Rounded.Bolt
}
