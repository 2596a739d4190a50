package com.sellatro.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches the x and y offset animations concurrently; returns the job of the y animation.
 */
fun CoroutineScope.devicesArtOffsetAll(
    fx: Animatable<Float, AnimationVector1D>,
    dx: Float,
    fy: Animatable<Float, AnimationVector1D>,
    dy: Float,
): Job {
    // Launched but not returned: joining the result waits only for y, and only scope cancellation
    // stops x.
    launch { devicesArtOffsetX(fx, dx) }
    return launch { devicesArtOffsetY(fy, dy) }
}
