/*
 * Draws a centered modal alert over a full-screen scrim that asks the user to allow installing
 * unknown apps. Scrim taps and the "later" action both call onDismiss, and the primary action
 * calls onOpenSettings. The sheet's backdrop follows the reduce-blur setting: it is an opaque
 * surface color when the setting is on, and a haze effect drawn from hazeState when it is off.
 */
package com.dorvavik.florobeat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.settings.AppSettings

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.materials.HazeMaterials

/**
 * "Install unknown apps" alert: a title, a body and two actions over a scrim.
 * Tapping the scrim dismisses; taps on the sheet itself are swallowed.
 */
@Composable
fun InstallPermissionDialog(
    hazeState: HazeState,
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The setting is collected with the lifecycle, so the sheet recomposes if it changes while the
    // dialog is shown, and collection pauses while the lifecycle is below STARTED.
    val reduceBlur by AppSettings.reduceDynamicBlur.collectAsStateWithLifecycle()
    val sheetShape = RoundedCornerShape(ALERT_CORNER)
    // The scrim click has no ripple (indication is null). Its interaction source is remembered so
    // the same instance survives recomposition.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(SCRIM_COLOR)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The clip comes before the background or haze modifier, so both are drawn inside the
        // rounded shape. The empty click handler at the end consumes taps on the sheet so they
        // never reach the scrim's dismiss handler.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .width(ALERT_WIDTH)
                .clip(sheetShape)
                .then(
                    if (reduceBlur) Modifier.background(MaterialTheme.colorScheme.surface)
                    else Modifier.optimizedHazeEffect(hazeState, HazeMaterials.regular(MaterialTheme.colorScheme.surface)),
                )
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
        ) {
            // Only the title and body sit in this padded, centered inner column. The rules and
            // actions below are placed in the outer column, outside this padding.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 19.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(R.string.install_permission_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp, fontWeight = FontWeight.W600),
                    textAlign = TextAlign.Center,
                )
                Text(
                    stringResource(R.string.install_permission_body),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp, lineHeight = 17.sp),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            AlertRule()
            // Only this action is marked primary. The "later" action below reuses onDismiss, so
            // choosing it ends the dialog the same way a scrim tap does.
            AlertAction(stringResource(R.string.open_settings), primary = true, onClick = onOpenSettings )
            AlertRule()
            AlertAction(stringResource(R.string.later), primary = false, onClick = onDismiss )
        }
    }
}
