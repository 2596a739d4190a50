package com.sellatro.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches both fade animations concurrently; returns the job of the second one.
 */
fun CoroutineScope.devicesArtFadeAll(
    fa: Animatable<Float, AnimationVector1D>,
    fs: Animatable<Float, AnimationVector1D>,
): Job {
    // The returned job covers only the second fade; both share the same 240 ms spec.
    launch { devicesArtFadeToZero(fa) }
    return launch { devicesArtShrink(fs) }
}
