package com.sellatro.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Moves the x offset to [dx] with the 500 ms tween of the DevicesArt hop. */
suspend fun devicesArtOffsetX(fx: Animatable<Float, AnimationVector1D>, dx: Float) {
    fx.animateTo(dx, tween(500))
}

/** Moves the y offset to [dy] with the 500 ms tween of the DevicesArt hop. */
suspend fun devicesArtOffsetY(fy: Animatable<Float, AnimationVector1D>, dy: Float) {
    fy.animateTo(dy, tween(500))
}
