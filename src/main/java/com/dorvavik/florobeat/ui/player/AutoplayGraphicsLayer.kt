/*
 * Sets translationY to the drag state's renderOffset while this row is dragged, and otherwise to
 * 0f so no offset lingers.
 */
package com.dorvavik.florobeat.ui.player

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class AutoplayGraphicsLayer(
    private val dragging: Boolean,
    private val autoplayDrag: QueueDragState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.translationY =
            if (dragging) autoplayDrag.renderOffset else 0f
    }
}
