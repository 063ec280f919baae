/*
 * Shows a full-screen overlay with a card for choosing and ordering lyrics sources, built from
 * values in AppSettings that are collected as Compose state, and writes each user change straight
 * back through AppSettings setters. The source list keeps a local copy of the stored order;
 * dragging a row's grip reorders that copy and commits it once, when the drag ends. Tapping a row
 * adds or removes that source from the enabled set, and the last enabled source cannot be turned
 * off. Other rows open a masked text dialog for the PaxSenix key, flip the syllable-sync
 * preference, reset the source settings, or close the overlay.
 */
package com.dorvavik.florobeat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.lyrics.LyricsSource
import com.dorvavik.florobeat.data.settings.AppSettings
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.materials.HazeMaterials

/**
 * Cap on the source list's height; longer lists scroll inside this box instead of growing the
 * card.
 */
private val SOURCES_MAX_HEIGHT = 340.dp
/**
 * Fraction of one row's height that a dragged row must pass beyond its current slot before it
 * swaps with a neighbour.
 */
private const val SWAP_THRESHOLD = 0.6f

/**
 * Settings dialog for the lyrics source chain: which providers are used and in what order. Drag a
 * row's handle to reorder; tap a row to toggle it.
 */
@Composable
fun LyricsSourcesDialog(hazeState: HazeState, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // Each setting is collected with the lifecycle, so the card recomposes whenever the stored
    // value changes, including changes made by this dialog's own setters.
    val reduceDynamicBlur by AppSettings.reduceDynamicBlur.collectAsStateWithLifecycle()
    val enabled by AppSettings.lyricsSources.collectAsStateWithLifecycle()
    val order by AppSettings.lyricsSourceOrder.collectAsStateWithLifecycle()
    val syllableSyncEnabled by AppSettings.prioritizeSyllableSync.collectAsStateWithLifecycle()
    val paxSenixKey by AppSettings.paxSenixApiKey.collectAsStateWithLifecycle()
    // Local UI state only; it controls whether the key entry dialog below is shown and is never
    // saved.
    var showKeyDialog by remember { mutableStateOf(false) }

    // The outer box covers the screen and dismisses on any tap that reaches it; a null indication
    // means no ripple appears on the scrim.
    Box(
        modifier = modifier.fillMaxSize().background(SCRIM_COLOR)
            .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        val alertShape = RoundedCornerShape(ALERT_CORNER)
        // With reduced blur the card gets a solid surface colour; otherwise optimizedHazeEffect
        // draws a blurred backdrop from hazeState.
        val surface =
            if (reduceDynamicBlur) {
                Modifier.background(MaterialTheme.colorScheme.surface)
            } else {
                Modifier.optimizedHazeEffect(hazeState, HazeMaterials.regular(MaterialTheme.colorScheme.surface))
            }
        // The empty click handler takes taps that land on the card, so they never reach the outer
        // dismiss click.
        Column(
            modifier = Modifier.width(ALERT_WIDTH).clip(alertShape).then(surface)
                .clickable(remember { MutableInteractionSource() }, null) {},
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 19.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.lyrics_sources),
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp, fontWeight = FontWeight.W600),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = stringResource(R.string.lyrics_sources_order),
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp, lineHeight = 17.sp),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // The list scrolls inside this box once its rows exceed SOURCES_MAX_HEIGHT.
            Box(
                modifier = Modifier.heightIn(max = SOURCES_MAX_HEIGHT).verticalScroll(rememberScrollState()),
            ) {
                // Reordering goes straight to AppSettings.setLyricsSourceOrder; toggling adds or
                // removes the tapped source from the stored enabled set.
                ReorderableSourceList(
                    order = order,
                    selected = enabled,
                    onReorder = AppSettings::setLyricsSourceOrder,
                    onToggle = { source ->
                        val isOn = source in enabled
                        // Never let the user disable the last enabled provider.
                        if (isOn && enabled.size <= 1) return@ReorderableSourceList
                        AppSettings.setLyricsSources(if (isOn) enabled - source else enabled + source)
                    },
                )
            }
            AlertRule()
            // The label depends only on whether the stored key is blank, so a key made only of
            // spaces counts as missing.
            AlertAction(
                title =
                    stringResource(
                        if (paxSenixKey.isBlank()) R.string.paxsenix_api_key_missing
                        else R.string.paxsenix_api_key_configured,
                    ),
                primary = false,
                onClick = { showKeyDialog = true },
            )
            AlertRule()
            // The callback writes the inverse of the collected value, not a value passed in by the
            // row.
            SyllableSyncToggle(checked = syllableSyncEnabled, onToggle = {
                AppSettings.setPrioritizeSyllableSync(!syllableSyncEnabled)
            })
            AlertRule()
            // The reset runs at once, with no confirmation step.
            AlertAction(
                title = stringResource(R.string.reset_to_default),
                primary = false,
                onClick = AppSettings::resetLyricsSourceSettings,
            )
            AlertRule()
            AlertAction(
                title = stringResource(R.string.done),
                primary = true,
                onClick = onDismiss,
            )
        }
    }
    // The key dialog is drawn outside the overlay box, as a separate AlertDialog.
    if (showKeyDialog) {
        // The draft starts as the stored key and is rebuilt whenever that key changes; typing
        // edits only the draft until Save is pressed. Cancel or dismiss leaves the setting
        // untouched.
        val keyDraft = remember(paxSenixKey) { mutableStateOf(paxSenixKey) }
        AlertDialog(
            onDismissRequest = { showKeyDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        AppSettings.setPaxSenixApiKey(keyDraft.value)
                        showKeyDialog = false
                    },
                ) { Text(stringResource(R.string.paxsenix_api_key_save)) }
            },
            dismissButton = {
                TextButton(onClick = { showKeyDialog = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.paxsenix_api_key_title)) },
            text = {
                OutlinedTextField(
                    value = keyDraft.value,
                    onValueChange = { keyDraft.value = it },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }
}

/** A toggle row with a subtitle; a check marks it on. */
@Composable
private fun SyllableSyncToggle(checked: Boolean, onToggle: () -> Unit) {
    // The row has no ripple (null indication), so the pressed state drives a manual highlight
    // instead.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    Row(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = ACTION_HEIGHT)
            .background(if (pressed) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.09f) else Color.Transparent)
            .clickable(interaction, null, onClick = onToggle)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text column takes the free width, which keeps the check icon at the row's
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.prioritize_syllable_lyrics),
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                text = stringResource(R.string.prioritize_syllable_lyrics_subtitle),
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 12.sp, lineHeight = 15.sp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
            )
        }
        Spacer(Modifier.width(10.dp))
        // When unchecked, nothing is drawn after the spacer.
        if (checked) {
            Icon(Icons.Rounded.Check, stringResource(R.string.enabled), Modifier.size(19.dp), MaterialTheme.colorScheme.primary)
        }
    }
}

/** Drag-to-reorder source list. */
@Composable
private fun ReorderableSourceList(
    order: List<LyricsSource>,
    selected: Set<LyricsSource>,
    onReorder: (List<LyricsSource>) -> Unit,
    onToggle: (LyricsSource) -> Unit,
) {
    // Keyed on order, so the local list is rebuilt from the stored order whenever that changes,
    // for example after a commit or a reset.
    var items by remember(order) { mutableStateOf(order) }
    // The source currently held by a drag, or null when no drag is running.
    var dragging by remember { mutableStateOf<LyricsSource?>(null) }

    // Total vertical finger movement since the drag started, in pixels.
    var dragOffset by remember { mutableStateOf(0f) }
    // Index of the dragged source when the drag began; offsets are measured from this slot.
    var heldIndex by remember { mutableStateOf(0) }
    // Each row's onSizeChanged writes this one shared value, so the most recently measured row
    // sets it and the swap math treats every row as that height.
    var rowHeight by remember { mutableStateOf(0f) }
    // A snapshot of rowHeight taken at drag start, used as the distance between slots.
    var slide by remember { mutableStateOf(0f) }

    // The dragged row is not lifted out of the list: it stays in the Column at its current index,
    // and the swaps move it from slot to slot.
    Column {
        // key(source) ties each row's remembered state and gesture handler to its source, so they
        // move with the row when the list is reordered mid-drag.
        items.forEach { source ->
            key(source) {
                val isOn = source in selected
                // lastOn marks the single remaining enabled source; its row is not clickable and
                // its label is dimmed.
                val lastOn = isOn && selected.size <= 1
                val isDragging = source == dragging

                // The higher zIndex draws the dragged row above its neighbours while it is offset.
                val rowModifier =
                    Modifier
                        .fillMaxWidth()
                        .zIndex(if (isDragging) 1f else 0f)
                        .onSizeChanged { rowHeight = it.height.toFloat() }
                        .graphicsLayer {
                            // Subtracting the slots already moved keeps the row under the finger.
                            // With slide 56 and heldIndex 1, after moving 40 down the row sits at
                            // index 2, so translationY is 40 - 56 = -16, which is 40px below its
                            // original slot.
                            translationY =
                                if (isDragging) dragOffset - (items.indexOf(source) - heldIndex) * slide
                                else 0f
                        }

                Column(modifier = rowModifier) {
                    AlertRule()
                    val interaction = remember { MutableInteractionSource() }
                    // Keyed on onToggle too, because the parent's lambda captures the current
                    // enabled set and is recreated when that set changes.
                    val onRowClick = remember(source, onToggle) { { onToggle(source) } }
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = ACTION_HEIGHT)
                                .clickable(interaction, null, enabled = !lastOn, onClick = onRowClick)
                                .padding(start = 4.dp, end = 16.dp, top = 9.dp, bottom = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Grip handle -- the only thing that starts a drag, so tapping the row
                        // still toggles.
                        Icon(
                            Icons.Rounded.DragHandle,
                            stringResource(R.string.drag_to_reorder),
                            modifier =
                                Modifier
                                    .padding(horizontal = 6.dp)
                                    .size(18.dp)
                                    .pointerInput(order) {
                                        // pointerInput is keyed on order, so the detector restarts
                                        // with the current order when it changes; onDragEnd and
                                        // onDragCancel compare against or restore that captured
                                        // order.
                                        detectVerticalDragGestures(
                                            onDragStart = {
                                                dragging = source
                                                heldIndex = items.indexOf(source)
                                                slide = rowHeight
                                                dragOffset = 0f
                                            },
                                            onDragEnd = {
                                                if (items != order) onReorder(items)
                                                dragging = null
                                                dragOffset = 0f
                                            },
                                            onDragCancel = {
                                                items = order
                                                dragging = null
                                                dragOffset = 0f
                                            },
                                        ) { change, amount ->
                                            change.consume()
                                            // The consumed change keeps the enclosing scroll from
                                            // also acting on the same movement.
                                            dragOffset += amount
                                            // Swap with a neighbour once the row has moved far
                                            // enough past its current slot.
                                            val index = items.indexOf(source)
                                            // shift is the row's offset from its current slot, not
                                            // from where the drag began; it is the same value the
                                            // layer uses for translationY.
                                            val shift = dragOffset - (index - heldIndex) * slide
                                            val target =
                                                when {
                                                    // Before any row has been measured, slide is 0;
                                                    // without this case, a zero threshold would swap on
                                                    // every tiny movement.
                                                    slide <= 0f -> index
                                                    // With slide 56, the threshold is 33.6px. A shift of
                                                    // 40 moves the row down one slot, and its shift then
                                                    // becomes -16, which is too small to swap it back.
                                                    // Swaps stop at the ends of the list.
                                                    shift > slide * SWAP_THRESHOLD && index < items.lastIndex -> index + 1
                                                    shift < -slide * SWAP_THRESHOLD && index > 0 -> index - 1
                                                    else -> index
                                                }
                                            // Each drag event moves the row at most one slot; a
                                            // fast drag catches up over the events that follow.
                                            if (target != index) {
                                                // A new list is assigned rather than mutated in
                                                // place, so the state change triggers recomposition.
                                                // removeAt(index) then add(target, ...) moves the
                                                // source by one position.
                                                items = items.toMutableList().apply { add(target, removeAt(index)) }
                                            }
                                        }
                                    },
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f),
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            // The label is dimmed only when this source is the last one enabled,
                            // which signals that tapping it does nothing.
                            Text(
                                source.label,
                                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (!lastOn) 1f else 0.5f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                source.detail,
                                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 12.sp),
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        // The check reflects the stored enabled set, not the local drag order, so
                        // it stays correct during a drag.
                        if (isOn) {
                            Icon(
                                Icons.Rounded.Check,
                                stringResource(R.string.enabled),
                                Modifier.size(19.dp),
                                MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
            }
        }
    }
}
