/*
 * Lets the user add an addon source by URL, shows each source's health, and reorders or removes
 * addons. Adding runs identifySource, rejects a URL that is already present, probes the candidate,
 * and saves it to SourceRegistry only when the probe reports Healthy. A LaunchedEffect keyed on
 * the registry's configs probes every active source and fills local maps of health and manifest
 * names, which the rows read by config id. Dragging shares one set of state holders between the
 * row offsets and ReorderableAddonsDragHandler, which is given SourceRegistry::reorder. liveOrder
 * follows the registry except while a row is dragged.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.sources.SourceConfig
import com.dorvavik.florobeat.data.sources.SourceHealth
import com.dorvavik.florobeat.data.sources.SourceKind
import com.dorvavik.florobeat.data.sources.SourceRegistry
import com.dorvavik.florobeat.ui.components.PAGE_GUTTER
import kotlinx.coroutines.launch

/**
 * The sources page (placed in Settings): adds an addon by its manifest URL once it answers, shows
 * each source's health, and lets the addons be dragged into rank order or removed.
 */
@Composable
fun AddonSourcesPage(modifier: Modifier = Modifier) {
    val configs by SourceRegistry.configs.collectAsState()
    val scope = rememberCoroutineScope()
    // The URL is kept as a MutableState object rather than a delegate because identifySource is
    // handed the state itself.
    val url = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Health and names are keyed by config id and filled asynchronously. A row with no health
    // entry yet shows "checking".
    val health = remember { mutableStateMapOf<String, SourceHealth>() }
    val names = remember { mutableStateMapOf<String, String>() }
    val alreadyAdded = stringResource(R.string.source_already_added)
    // This matches the Column's 8.dp spacing. It is added to each row's height to give the
    // distance from one slot to the next.
    val rowGapPx = with(LocalDensity.current) { 8.dp.toPx() }

    val addons = configs.filter { it.kind == SourceKind.ADDON }
    val dragged = remember { mutableStateOf<String?>(null) }
    val totalDrag = remember { mutableFloatStateOf(0f) }
    // This starts as the addon order at first composition. The check below replaces it whenever no
    // drag is active.
    val liveOrder = remember { mutableStateOf(addons) }
    val startIndex = remember { mutableIntStateOf(0) }
    // The measured pitch is kept apart from the locked pitch. The offset of the dragged row is
    // computed from the locked one only.
    val pitchPx = remember { mutableFloatStateOf(0f) }
    val lockedPitchPx = remember { mutableFloatStateOf(0f) }
    // The registry's order wins whenever no drag is in progress.
    if (dragged.value == null && liveOrder.value != addons) liveOrder.value = addons

    // The effect restarts on every configs change, which cancels probes still running. Each source
    // gets separate coroutines for health and name, so a slow source does not hold up the others.
    LaunchedEffect(configs) {
        for (source in SourceRegistry.active()) {
            launch { health[source.configId] = probeSourceHealth(source) }
            launch { manifestNameOrNull(source)?.let { names[source.configId] = it } }
        }
    }

    Column(modifier.padding(horizontal = PAGE_GUTTER), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.sources), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.sources_subtitle), style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            value = url.value,
            onValueChange = { url.value = it; error = null },
            label = { Text(stringResource(R.string.addon_url_description)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Button(
            enabled = !busy && url.value.isNotBlank(),
            onClick = {
                busy = true
                scope.launch {
                    // Identification starts from a blank addon config marked as new. The fold
                    // sends success to the first lambda and any failure to the second.
                    identifySource(SourceConfig("", SourceKind.ADDON, ""), url, isNew = true).fold(
                        { config ->
                            if (configs.any { it.url == config.url }) {
                                error = alreadyAdded
                            } else when (val probed = probeCandidateHealth(config)) {
                                is SourceHealth.Healthy -> { SourceRegistry.save(config); url.value = "" }
                                is SourceHealth.Unreachable -> error = probed.message
                            }
                        },
                        { e -> error = e.message ?: e.javaClass.simpleName },
                    )
                    // Busy is cleared after both outcomes, which enables the button again.
                    busy = false
                }
            },
        ) { Text(stringResource(if (busy) R.string.checking else R.string.add_addon)) }
        // Every error, including the already-added text, is shown wrapped in the unreachable
        // string.
        error?.let { Text(stringResource(R.string.source_unreachable, it), color = MaterialTheme.colorScheme.error) }

        Text(stringResource(R.string.sources_order_header), style = MaterialTheme.typography.titleSmall)
        // Sources that are not addons come first, ordered by SourceRankComparator, with no drag
        // handle or remove button.
        for (config in configs.filter { it.kind != SourceKind.ADDON }.sortedWith(SourceRankComparator())) {
            SourceRow(config.name, health[config.id])
        }
        for ((index, config) in liveOrder.value.withIndex()) {
            // The dragged row follows the finger; the others sit in their (live) slots.
            val offset = if (dragged.value == config.id) totalDrag.floatValue - (index - startIndex.intValue) * lockedPitchPx.floatValue else 0f
            SourceRow(
                names[config.id] ?: config.name,
                health[config.id],
                Modifier.onSizeChanged { pitchPx.floatValue = it.height + rowGapPx }.graphicsLayer { translationY = offset },
            ) {
                Icon(
                    Icons.Default.DragHandle,
                    stringResource(R.string.drag_to_reorder),
                    Modifier.pointerInput(config.id, ReorderableAddonsDragHandler(
                        config, dragged, totalDrag, liveOrder, startIndex, pitchPx, lockedPitchPx,
                        SourceRegistry::reorder, addons,
                    )),
                )
                // Removal goes straight to the registry with no confirmation. The rows then follow
                // the new configs.
                IconButton(onClick = { SourceRegistry.remove(config.id) }) {
                    Icon(Icons.Default.Delete, stringResource(R.string.remove_source))
                }
            }
        }
        Text(stringResource(R.string.sources_order_footer), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Shows a source's name with a health line: "checking" when null, latency when healthy, and the
 * message when unreachable. Actions go at the end.
 */
@Composable
private fun SourceRow(name: String, health: SourceHealth?, modifier: Modifier = Modifier, actions: @Composable () -> Unit = {}) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.bodyLarge)
            Text(
                when (health) {
                    null -> stringResource(R.string.checking)
                    is SourceHealth.Healthy -> stringResource(R.string.source_healthy, health.latencyMs)
                    is SourceHealth.Unreachable -> stringResource(R.string.source_unreachable, health.message)
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
        actions()
    }
}
