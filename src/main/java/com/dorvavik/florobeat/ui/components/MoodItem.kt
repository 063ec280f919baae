/*
 * Bundles a mood's title, icon and gradient colours with a query that defaults to the title.
 */
package com.dorvavik.florobeat.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class MoodItem(
    val title: String, 
    val icon: ImageVector, 
    val gradientColors: List<Color>,
    val query: String = title
)
