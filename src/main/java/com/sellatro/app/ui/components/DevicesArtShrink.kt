/*
 * Suspends while the given float animatable eases to 0.6, using the same timing as the zero fade,
 * so both end together when started together.
 */
package com.sellatro.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.tween

/** Animates the value to 0.6 with a 240 ms ease-in tween. */
suspend fun devicesArtShrink(fs: Animatable<Float, AnimationVector1D>) {
    val spec: AnimationSpec<Float> = tween(durationMillis = 240, delayMillis = 0, easing = EaseIn)
    // From a start of 1f, the value drops by 0.4, mostly near the end because of the ease-in
    // curve.
    fs.animateTo(0.6f, spec)
}
