/*
 * Supplies fixed composable slot bodies: a save label and a join label for row-scoped slots, and
 * two spinner slots. Label text comes from stringResource when the lambda is composed, so it
 * matches the current locale.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dorvavik.florobeat.R

// Capture-free composable lambdas of ListenTogetherScreen, created once and reused.
internal object ComposableSingletonsListenTogetherScreen {

  internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.save))
  }

  /**
   * checkingSpinner and busySpinner have identical bodies but are kept as separate values.
   */
  internal val checkingSpinner: @Composable () -> Unit = {
    Spinner()
  }

  internal val busySpinner: @Composable () -> Unit = {
    Spinner()
  }

  internal val joinLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.listen_together_join_action),
      style = MaterialTheme.typography.titleMedium,
    )
  }
}
