/*
 * Suspends until the given float animatable has eased to zero, so callers launch it in a coroutine
 * to run it alongside other animations.
 */
package com.sellatro.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.tween

/** Animates the value to 0 with a 240 ms ease-in tween. */
suspend fun devicesArtFadeToZero(fa: Animatable<Float, AnimationVector1D>) {
    val spec: AnimationSpec<Float> = tween(durationMillis = 240, delayMillis = 0, easing = EaseIn)
    // animateTo cancels any animation already running on this Animatable, so another caller
    // animating it interrupts this fade.
    fa.animateTo(0f, spec)
}
