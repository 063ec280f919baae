/*
 * Draws one queue row in a lazy list item and wires it to the manual QueueDragState and to
 * index-based jump and remove callbacks. The song and the key for index i come from the parallel
 * lists items and manualKeys, so both lists must cover i. Each callback object is remembered on
 * its inputs, so the row keeps the same instance across recompositions until those inputs change.
 */
package com.dorvavik.florobeat.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex
import com.dorvavik.florobeat.data.model.Song

class QueueItemContent(
    private val items: List<Song>,
    private val manualKeys: List<String>,
    private val manualDrag: QueueDragState,
    private val currentIndex: Int,
    private val firstMovable: Int,
    private val onJumpTo: (Int) -> Unit,
    private val onRemove: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
            val song = items[i]
            val key = manualKeys[i]
            // A row counts as dragged when the state's draggedKey equals its key, so keys must be
            // unique or several rows would be lifted together.
            val isDragged = manualDrag.draggedKey == key
            val isCurrent = i == currentIndex
            // Rows before firstMovable stay fixed: with firstMovable 2, rows 0 and 1 cannot be
            // dragged.
            val canDrag = i >= firstMovable

            val onDrag = remember(manualDrag) {
                ManualDragOnDrag(manualDrag)
            }
            val onDragEnd = remember(manualDrag) {
                ManualDragOnDragEnd(manualDrag)
            }

            with(itemScope) {
                InlineQueueRow(
                    song = song,
                    isCurrent = isCurrent,
                    onJumpTo = remember(onJumpTo, i) { ManualJumpToAction(onJumpTo, i) },
                    onRemove = remember(onRemove, i) { ManualRemoveAction(onRemove, i) },
                    modifier = Modifier
                        .zIndex(if (isDragged) 1f else 0f)
                        .graphicsLayer(
                            remember(isDragged, manualDrag) {
                                ManualDragGraphicsLayer(isDragged, manualDrag)
                            },
                        )
                        .then(
                            if (manualDrag.draggedKey == null) {
                                // The placement animation is applied only while no drag is active,
                                // so during any drag every row skips animateItem.
                                Modifier.animateItem()
                            } else {
                                Modifier
                            },
                        ),
                    isDraggable = canDrag,
                    isDragging = isDragged,
                    onDragStart = remember(manualDrag, key) {
                        // Keyed on key, so the start action always targets this row's current key.
                        ManualDragStartAction(manualDrag, key)
                    },
                    onDrag = onDrag,
                    onDragEnd = onDragEnd,
                )
            }
        }
}
