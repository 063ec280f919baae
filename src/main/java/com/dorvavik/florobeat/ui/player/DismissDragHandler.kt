/*
 * Adds each vertical drag delta to the shared drag offset, never letting it go below zero, so
 * upward drags stop at rest. On release it either dismisses or snaps back to zero. The height is
 * read only at release.
 */
package com.dorvavik.florobeat.ui.player

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceAtLeast

// Pointer handler that drags the sheet with the finger and dismisses when released past a
// quarter of the height.
internal class DismissDragHandler(
    private val onDismiss: () -> Unit,
    private val heightState: MutableIntState,
    private val dragState: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onDragEnd = {
                if (heightState.intValue > 0 &&
                    dragState.floatValue > heightState.intValue * 0.25f
                ) {
                    // A height of zero means the sheet is unmeasured, so it resets instead of
                    // dismissing. For example, a height of 800 needs more than 200 px of drag to
                    // dismiss.
                    onDismiss()
                } else {
                    dragState.floatValue = 0f
                }
            },
            onDragCancel = { dragState.floatValue = 0f },
        ) { _, dragAmount ->
            dragState.floatValue = (dragState.floatValue + dragAmount).coerceAtLeast(0f)
        }
    }
}
