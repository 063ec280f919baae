/*
 * Shows at most one queue notice as a Snackbar and animates each change of notice. The caller's
 * notice is the target state. Contents are keyed by notice id, so a new id with unchanged text
 * still runs a full transition. Null means nothing is shown.
 */
package com.dorvavik.florobeat.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorvavik.florobeat.data.settings.AppSettings

/**
 * Shows the current queue notice, fading and sliding it in and out. When
 * [AppSettings.reduceAnimation] is on, the switch happens without any transition.
 */
@Composable
fun QueueActionNoticeHost(
    notice: QueueActionNotice?,
    modifier: Modifier = Modifier,
) {
    // Read inside transitionSpec, so the setting's value when a switch starts picks that switch's
    // style.
    val reduceAnimation by AppSettings.reduceAnimation.collectAsStateWithLifecycle()

    // Both transitions slide by half the content height, so a 120px snackbar enters from 60px
    // below while fading in.
    AnimatedContent(
        targetState = notice,
        modifier = modifier.fillMaxWidth(),
        transitionSpec = {
            if (reduceAnimation) {
                // With no transitions, the old notice is swapped for the new one at once.
                EnterTransition.None togetherWith ExitTransition.None
            } else {
                (
                    fadeIn(initialAlpha = 0f) +
                        slideInVertically { it / 2 }
                    ) togetherWith
                    (fadeOut(targetAlpha = 0f) + slideOutVertically { it / 2 })
            }
        },
        label = "queueActionNotice",
        contentKey = { it?.id },
    ) { current ->
        if (current != null) {
            // A null target renders nothing, so the last snackbar just animates out.
            Snackbar { Text(current.message) }
        }
    }
}
