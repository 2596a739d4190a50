package com.sellatro.app.ui.pages

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.DS

private val OnbGreen = Color(0xFF1F8A55)

/** 麦克风: pulsing ring hero + 授权状态. */
@Composable
fun OnbMicHero(granted: Boolean, modifier: Modifier = Modifier) {
    val inf = rememberInfiniteTransition(label = "micRings")
    Box(modifier, contentAlignment = Alignment.Center) {
        if (!granted) {
            // Two rings offset by half the 2600 ms period (0 and 1300 ms) keep one ring always
            // mid-pulse.
            for (i in 0 until 2) {
                val t by inf.animateFloat(0f, 1f,
                    infiniteRepeatable(tween(2600, easing = LinearOutSlowInEasing),
                        RepeatMode.Restart, initialStartOffset = StartOffset(i * 1300)),
                    "ring$i")
                // graphicsLayer scaling leaves layout at 132.dp, so rings spill past the Box
                // without resizing it.
                Box(Modifier.size(132.dp).graphicsLayer {
                    // Ring grows from 1x to 1.9x while alpha falls from 0.18 to 0, so it is
                    // invisible at the Restart jump; at t = 0.5 it is 1.45x at 0.09.
                    scaleX = 1f + t * 0.9f; scaleY = 1f + t * 0.9f; alpha = (1f - t) * 0.18f
                }.border(1.5.dp, DS.label, CircleShape))
            }
        }
        // Fades the disc colour over 300 ms when the grant state flips.
        val bg by animateColorAsState(if (granted) OnbGreen else DS.label,
            tween(300), label = "micBg")
        Box(Modifier.size(132.dp).background(bg, CircleShape),
            contentAlignment = Alignment.Center) {
            AppleIcon(if (granted) Icons.Filled.Check else Icons.Outlined.Mic,
                null, Modifier.size(46.dp), DS.systemBackground)
        }
    }
}
