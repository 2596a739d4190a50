/*
 * Draws a refining indicator: a one-line label followed by three red dots whose opacity pulses in
 * turn. One infinite transition moves a shared phase linearly from 0 to 2π every cycle. Each dot
 * reads that phase shifted back by a third of a cycle, so the brightest dot steps from left to
 * right.
 */
package com.sellatro.app.ime.panel

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ime.KbTheme
import kotlin.math.sin

/** The polish indicator colour: a red (#F5545C). */
private val POLISH_DOT_RED = Color(0xFFF5545C)

private const val DOT_D = 5f             // dot diameter (dp)
private const val DOT_GAP = 4f           // gap between dots (dp)
private const val DOT_DROP = 3.5f        // vertical offset so dots sit low
private const val TEXT_DOT_GAP = 10f     // gap between the text and the dots (dp)
private const val LABEL_FONT = 14.5f
private const val DOT_CYCLE_MS = 900
/**
 * The phase restarts at 0 after reaching 2π, where sine has the same value, so the pulse shows no
 * jump between cycles.
 */
private const val TWO_PI = 6.2831855f

/**
 * Refining indicator: a text label followed by three red dots whose
 * brightness rises and falls in a sequence.
 */
@Composable
fun PolishDots(theme: KbTheme, label: String, modifier: Modifier = Modifier) {
    val host = rememberInfiniteTransition(label = "polishDots")
    val phase by host.animateFloat(
        initialValue = 0f,
        targetValue = TWO_PI,
        animationSpec = infiniteRepeatable(animation = tween(DOT_CYCLE_MS, easing = LinearEasing)),
        label = "dotPhase",
    )
    // The fixed 56 dp height keeps the panel height steady whatever the label, with the row
    // centred inside it.
    Box(modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.Center) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                color = theme.ink,
                fontSize = LABEL_FONT.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Spacer(Modifier.width(TEXT_DOT_GAP.dp))
            for (i in 0 until 3) {
                // The spacer goes only before dots 1 and 2, giving two gaps.
                if (i > 0) Spacer(Modifier.width(DOT_GAP.dp))
                // Level stays in 0..1. At phase π/2, dot 0 has level 1, while dots 1 and 2 both
                // have sin(-π/6) = sin(-5π/6) = -0.5, so level 0.25.
                val level = 0.5f + 0.5f * sin(phase - i * (TWO_PI / 3f))
                // Alpha maps level to 0.22..1, so a dot never vanishes; level 0.25 gives 0.415.
                // Clipping comes before the background, so the red fill is drawn as a circle.
                Box(
                    Modifier
                        .offset(y = DOT_DROP.dp)
                        .size(DOT_D.dp)
                        .clip(CircleShape)
                        .alpha(0.22f + 0.78f * level)
                        .background(POLISH_DOT_RED),
                )
            }
        }
    }
}
