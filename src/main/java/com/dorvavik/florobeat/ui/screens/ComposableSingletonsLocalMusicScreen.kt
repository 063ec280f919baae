/*
 * Supplies fixed slot bodies: an empty-albums message for both grid and list item scopes, check
 * icons for a selected item and for select-all, and delete and cancel labels for row-scoped slots.
 * Every string is read through stringResource at composition, so text follows the current locale
 * while the lambda objects themselves never change.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.ui.components.MessageState
import com.dorvavik.florobeat.ui.theme.isAppDarkTheme

// Capture-free composable lambdas of LocalMusicScreen, created once and reused.
internal object ComposableSingletonsLocalMusicScreen {

  /**
   * The grid and list variants show the same message and differ only in receiver scope, so each
   * fits its own lazy container's item builder.
   */
  internal val noAlbumsGridItem: @Composable LazyGridItemScope.() -> Unit = {
    MessageState(stringResource(id = R.string.no_local_albums))
  }

  internal val noAlbumsListItem: @Composable LazyItemScope.() -> Unit = {
    MessageState(stringResource(id = R.string.no_local_albums))
  }

  internal val selectedCheck: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Check,
      contentDescription = stringResource(id = R.string.selected),
      modifier = Modifier.size(18.dp),
    )
  }

  /**
   * The tint is chosen each time this is composed: white when isAppDarkTheme() returns true,
   * otherwise the color scheme's primary. Its 20dp size is larger than the 18dp selected check.
   */
  internal val selectAllCheck: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Check,
      contentDescription = stringResource(id = R.string.select_all),
      modifier = Modifier.size(20.dp),
      tint =
        if (isAppDarkTheme()) {
          Color.White
        } else {
          MaterialTheme.colorScheme.primary
        },
    )
  }

  /**
   * One tint value colors both the icon and the text so they always match. The icon's content
   * description is null, which leaves the adjacent Text as the label.
   */
  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    val deleteTint = Color(0xFFFF453A)

    Icon(
      imageVector = Icons.Rounded.Delete,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = deleteTint,
    )

    Spacer(modifier = Modifier.width(4.dp))

    Text(
      text = stringResource(id = R.string.delete),
      color = deleteTint,
    )
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.cancel))
  }
}
