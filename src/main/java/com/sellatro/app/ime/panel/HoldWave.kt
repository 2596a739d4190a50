/*
 * Draws 21 rounded red bars whose heights follow a FloatArray from HoldWaveMeter, each bar
 * animating toward its target height. The geometry constants fix the bar size, and BAR_DELAYS and
 * BAR_GAINS are shared with the meter so that each bar shows a delayed, scaled copy of the
 * history. Bars near the centre are drawn more opaque than bars at the edges.
 */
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
import kotlin.math.abs

private val HOLD_WAVE_RED = Color(0xFFF5545C)
internal const val N_BARS = 21
/**
 * The centre index, which is 10 for 21 bars; it is used to measure each bar's distance from the
 * middle.
 */
private const val BAR_C = (N_BARS - 1) / 2
private const val PEAK_H = 42f
private const val REST_H = 4f
private const val WBAR_W = 4.5f
private const val WBAR_GAP = 6.5f
internal const val IDLE_AMP = 0.08f

// 各柱读取的历史延迟（中间最快，两侧依次滞后）
@JvmField
internal val BAR_DELAYS = intArrayOf(7, 6, 6, 5, 4, 4, 3, 2, 1, 1, 0, 1, 1, 2, 3, 4, 4, 5, 6, 6, 7)

// 各柱的增益错位
@JvmField
internal val BAR_GAINS = floatArrayOf(
    0.44f, 0.58f, 0.52f, 0.66f, 0.62f, 0.78f, 0.72f, 0.88f, 0.82f, 0.96f,
    1f, 0.92f, 0.86f, 0.9f, 0.74f, 0.8f, 0.64f, 0.68f, 0.54f, 0.6f, 0.46f,
)

/** 长按语音时按住区域内的实时声浪。直接渲染 [HoldWaveMeter] 输出，组件本身无状态。 */
@Composable
fun HoldWave(bars: FloatArray, breathing: Boolean, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.height(46.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(WBAR_GAP.dp),
    ) {
        repeat(N_BARS) { i ->
            val target = bars.getOrElse(i) { 0f }
            // In breathing mode the bars move with a slow 500 ms tween; otherwise they use
            // Motion.level().
            val anim by animateFloatAsState(
                target, if (breathing) tween(500, easing = Motion.InOut) else Motion.level(),
                label = "holdBar$i",
            )
            // Depth goes from 0 at the centre to 1 at either edge; bar 0 gives 10/10 = 1, so its
            // alpha is 0.55 × (0.8 + 0.2·anim).
            val depth = abs(i - BAR_C) / BAR_C.toFloat()
            Box(
                modifier = Modifier
                    .width(WBAR_W.dp)
                    .height((REST_H + PEAK_H * anim).dp)
                    .clip(RoundedCornerShape(50))
                    .alpha((0.55f + 0.45f * (1f - depth)) * (0.8f + 0.2f * anim))
                    .background(HOLD_WAVE_RED),
            )
        }
    }
}
