/*
 * Two file-level composable lambdas, each calling ExplicitBadge with white, built once, not per
 * composition.
 */
package com.dorvavik.florobeat.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val whiteBadge = @Composable { ExplicitBadge(Color.White) }
private val whiteBadgeAlt = @Composable { ExplicitBadge(Color.White) }
