package com.sellatro.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Brand mark: a rounded tile holding five vertical bars, drawn with Canvas
// geometry.
//
// The bar positions and sizes are given in a 1020-unit space and scaled by
// width/vb, so the bars stay proportional at any `size`. The fourth bar is
// drawn in the accent colour, the others in ink.
@Composable
fun BrandMark(
    size: Dp = 31.dp, corner: Dp = 9.dp,
    bg: Color = Color.White,
    ink: Color = Color(0xFF1A1A1A),
    accent: Color = Color(0xFFC7000B),
) {
    // Left edges in viewbox units, spaced about 139 apart, e.g. 194 + 139 = 333.
    val barX = floatArrayOf(194f, 333f, 472f, 610f, 749f)
    val barW = floatArrayOf(77f, 77f, 76f, 77f, 77f)
    val barH = floatArrayOf(286f, 450f, 224f, 522f, 338f)
    val accentIdx = 3
    val vb = 1020f
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(corner))
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Scale comes from width only; a 102 px canvas gives s = 0.1, so the 522-unit bar
            // becomes 52.2 px.
            val s = this.size.width / vb
            // barW and barH need at least as many entries as barX.
            for (i in barX.indices) {
                val w = barW[i] * s
                val h = barH[i] * s
                val col = if (i == accentIdx) accent else ink
                drawRoundRect(
                    color = col,
                    topLeft = Offset(barX[i] * s, (this.size.height - h) / 2f),
                    size = Size(w, h),
                    cornerRadius = CornerRadius(w / 2f, w / 2f),
                )
            }
        }
    }
}
