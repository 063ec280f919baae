/*
 * Lays out two text blocks of a page: a section's title row with an optional tappable action at
 * its end, and a centred message for a page with nothing to list, with an optional button below
 * it. In both, the action appears only when its text and its callback are both given; either one
 * alone draws nothing for it. Insets come from PAGE_GUTTER, so both line up with the rest of the
 * page's content.
 */
package com.dorvavik.florobeat.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A home section's title, with an optional action (e.g. "See all ›") at its end. */
@Composable
fun FloroSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // The title's weight takes all the width the action leaves, so the action sits at the row's
    // end and a long title ellipsizes instead of pushing the action off.
    Row(
        modifier.fillMaxWidth().padding(start = PAGE_GUTTER, end = PAGE_GUTTER, top = 22.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            title,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // With "See all" as actionText but a null onAction, only the title is drawn.
        if (actionText != null && onAction != null) {
            // The padding comes after clickable, so the 12 dp gap before the action text is part
            // of its tap area.
            Text(
                actionText,
                Modifier.clickable(onClick = onAction).padding(start = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** A page with nothing to list: why, and optionally a way out (e.g. Retry). */
@Composable
fun MessageState(
    message: String,
    modifier: Modifier = Modifier,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // With PAGE_GUTTER at 16 dp this insets the message 32 dp on every side.
    Box(modifier.fillMaxSize().padding(PAGE_GUTTER * 2), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            // The spacer goes with the button, so a message without an action stays centred on its
            // own.
            if (actionText != null && onAction != null) {
                Spacer(Modifier.height(12.dp))
                TextButton(onClick = onAction) { Text(actionText) }
            }
        }
    }
}
