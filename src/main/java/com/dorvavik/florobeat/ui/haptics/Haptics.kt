package com.dorvavik.florobeat.ui.haptics

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

/** The feedback kinds the screens ask for, each mapped to one of the view's haptic constants. */
enum class Haptic(val feedback: Int) {
    Tap(HapticFeedbackConstants.VIRTUAL_KEY),
    Select(HapticFeedbackConstants.CLOCK_TICK),
    Tick(HapticFeedbackConstants.CLOCK_TICK),
    Expand(HapticFeedbackConstants.CONTEXT_CLICK),
    ToggleOn(HapticFeedbackConstants.CONTEXT_CLICK),
    SkipNext(HapticFeedbackConstants.VIRTUAL_KEY),
    SkipPrevious(HapticFeedbackConstants.VIRTUAL_KEY),
    Pause(HapticFeedbackConstants.CONTEXT_CLICK),
    Resume(HapticFeedbackConstants.CONTEXT_CLICK),
}

/** Plays haptics through the hosting view, so the system's haptic-feedback setting applies. */
class Haptics(private val view: View) {
    fun play(haptic: Haptic) {
        view.performHapticFeedback(haptic.feedback)
    }

    fun tap() = play(Haptic.Tap)
}

@Composable
fun rememberHaptics(): Haptics {
    val view = LocalView.current
    return remember(view) { Haptics(view) }
}
