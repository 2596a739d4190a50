package com.sellatro.app.ime.panel

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sellatro.app.ime.Motion

// Level range in dB: QUIET_DB is the floor, LOUD_DB is full scale.
private const val QUIET_DB = -54f
private const val LOUD_DB = -16f
private const val PEAK_HEIGHT = 42f   // height added at full level (dp)
private const val REST_HEIGHT = 3f    // bar height at zero level (dp)
private const val LISTEN_IDLE_AMP = 0.42f

/**
 * Five vertically centered bars whose heights follow [bars] (levels in 0..1; missing entries
 * read as 0). While [breathing], each bar eases with a 500 ms in-out tween instead of the
 * [Motion.level] preset.
 */
// Per-bar level gains, bars 1..5.
internal val MIC_BAR_GAINS = floatArrayOf(0.50f, 0.78f, 1.0f, 0.86f, 0.58f)
internal val IDLE_SPEEDS = floatArrayOf(0.85f, 1.15f, 1.00f, 1.27f, 0.92f) // per-bar tempo weight
internal val IDLE_PHASES = floatArrayOf(0.0f, 1.3f, 2.6f, 3.9f, 5.2f)      // same wave, offset
internal val MIC_BAR_DELAYS = intArrayOf(4, 2, 0, 1, 3)      // per-bar delay stagger, bars 1..5
private val WIDTHS = floatArrayOf(4f, 4.5f, 5.5f, 4.5f, 4f)  // bar widths, center widest
private val WAVE_RED = Color(0xFFF5545C)

@Composable
fun ListeningWave(bars: FloatArray, breathing: Boolean) {
    // The row is 46 dp tall, so a full bar (3 + 42 = 45 dp) fits. The bars take 22.5 dp of width
    // and the four 3.5 dp gaps add 14 dp, for 36.5 dp in all.
    Row(modifier = Modifier.height(46.dp), horizontalArrangement = Arrangement.spacedBy(3.5.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // This always runs five times, so the animation state calls keep the same order on every
        // recomposition whatever the size of bars is. Entries past the fifth are ignored.
        for (i in 0 until 5) {
            val target = if (i in bars.indices) bars[i] else 0f
            // Each bar animates its own level; the center bar stays fully opaque.
            val v by animateFloatAsState(
                target,
                if (breathing) tween(500, easing = Motion.InOut) else Motion.level(),
                label = "bar$i",
            )
            Box(
                Modifier
                    .width(WIDTHS[i].dp)
                    .height((REST_HEIGHT + PEAK_HEIGHT * v).dp)
                    .clip(RoundedCornerShape(50))
                    .alpha(if (i == 2) 1f else 0.72f + 0.28f * v)
                    .background(WAVE_RED),
            )
        }
    }
}
