package com.dorvavik.florobeat.ui.replay

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

/** Forwards a step request (forward or back) to the replay story pager. */
internal class ReplayStepCallback(
    private val pagerState: PagerState,
    private val pages: List<ReplayStoryPage>,
    private val scope: CoroutineScope,
    private val progress: Animatable<Float, AnimationVector1D>,
) : (Boolean) -> Unit {
    /**
     * The direction flag and all captured pager state go unchanged to step; true means forward.
     */
    override fun invoke(forward: Boolean) = step(pagerState, pages, scope, progress, forward)
}
