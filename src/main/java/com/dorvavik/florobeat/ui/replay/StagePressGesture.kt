package com.dorvavik.florobeat.ui.replay

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

/**
 * Press-and-release gesture for the replay stage: reports the start and end of a hold through `onHold`.
 */
internal suspend fun stagePressGesture(
    scope: PressGestureScope,
    onHold: (Boolean) -> Unit,
    offset: Offset,
) {
    onHold(true)
    // tryAwaitRelease returns on release or on cancellation, so the hold is always ended.
    scope.tryAwaitRelease()
    onHold(false)
}
