/*
 * Draws a fixed five-bar logo as rounded capsules on a Canvas, scaling the hard-coded viewBox
 * geometry to the requested height.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * 波形标志。viewBox 632×522，5 条胶囊位置+尺寸定死，
 * 第 4 条用 accent 色，其余用 color。按 viewBox 几何缩放，放大不走样。
 */
@Composable
fun WaveMark(color: Color, accent: Color, height: Dp, alpha: Float = 1f, modifier: Modifier = Modifier) {
    val vbW = 632f; val vbH = 522f
    val bx = floatArrayOf(0f, 139f, 278f, 416f, 555f)
    val by = floatArrayOf(118f, 36f, 149f, 0f, 92f)
    val bw = floatArrayOf(77f, 77f, 76f, 77f, 77f)
    val bh = floatArrayOf(286f, 450f, 224f, 522f, 338f)
    // Width follows the viewBox aspect ratio of about 1.21, so a height of 40.dp gives about
    // 48.4.dp of width.
    val ratio = vbW / vbH
    Canvas(modifier.size(width = height * ratio, height = height)) {
        // One scale for both axes keeps proportions: at 261 px tall, s is 0.5 and bar 4 spans 0 to
        // 261 px.
        val s = size.height / vbH
        for (i in bx.indices) {
            val w = bw[i] * s
            // A radius of half the bar width makes each end a semicircle.
            drawRoundRect(
                color = (if (i == 3) accent else color).copy(alpha = alpha),
                topLeft = Offset(bx[i] * s, by[i] * s),
                size = Size(w, bh[i] * s),
                cornerRadius = CornerRadius(w / 2f, w / 2f),
            )
        }
    }
}
