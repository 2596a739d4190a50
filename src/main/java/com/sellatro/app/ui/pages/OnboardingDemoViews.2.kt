package com.sellatro.app.ui.pages

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Animated dot that springs to a position and fades in or out.
@Composable private fun MovingDot(x: Float, y: Float, visible: Boolean, down: Boolean) {
    // Damping just below 1 lets the dot overshoot slightly before settling.
    val spec = spring<Dp>(dampingRatio = 0.9f, stiffness = 200f)
    val ax by animateDpAsState(x.dp, spec, label = "dotX"); val ay by animateDpAsState(y.dp, spec, label = "dotY")
    // The fade runs on its own 200 ms tween, so a hidden dot may still be moving.
    val dotAlpha by animateFloatAsState(if (visible) 1f else 0f, tween(200), label = "dotA")
    Box(Modifier.offset(ax, ay).alpha(dotAlpha)) { OnbDot(down) }
}
