/*
 * Groups a label, icon and target string describing one chip.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class LibraryCategoryChip(
    val label: String,
    val icon: ImageVector,
    val target: String,
)
