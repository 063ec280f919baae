/*
 * Holds the icons and the equalizer sheet body as composable lambda properties in one object, so
 * screens pass these same instances instead of writing new lambdas inline. Most icons take their
 * content description from string resources and their tint from the current MaterialTheme color
 * scheme.
 */
package com.dorvavik.florobeat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Sort
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dorvavik.florobeat.ui.screens.EqualizerScreen

/**
 * Composable lambdas shared by MainActivity's screens, created once.
 */
object SharedComposables {
    internal val listeningHistoryIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.History, contentDescription = stringResource(R.string.listening_history), tint = MaterialTheme.colorScheme.onSurface)
    }

    internal val sortLibraryIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Sort, contentDescription = stringResource(R.string.sort_library), tint = MaterialTheme.colorScheme.onSurface)
    }

    /**
     * Passes a null contentDescription, so accessibility services treat it as decoration. It sets
     * no tint, so Icon falls back to its default content color.
     */
    internal val checkIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Check, contentDescription = null)
    }

    internal val sortSongsIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Sort, contentDescription = stringResource(R.string.sort_songs), tint = MaterialTheme.colorScheme.onSurface)
    }

    /**
     * The ColumnScope receiver means this can only be invoked inside a Column-scoped slot.
     * EqualizerScreen gets 16 dp side padding and 36 dp bottom padding, with no top padding.
     */
    internal val equalizerSheetContent: @Composable ColumnScope.() -> Unit = {
        EqualizerScreen(
            PaddingValues(start = 16.dp, end = 16.dp, bottom = 36.dp),
        )
    }

    /**
     * Tinted onBackground, while the other tinted icons here use onSurface.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Close, contentDescription = stringResource(R.string.close), tint = MaterialTheme.colorScheme.onBackground)
    }
}
