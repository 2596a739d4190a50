package com.sellatro.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.DS

private val LINE_W    = 1.dp
private val PHONE_W   = 96.dp
/**
 * Height keeps the 184:318 frame ratio: 96 × 318 / 184 ≈ 165.9dp. The ratio is converted to Float
 * because Dp multiplies by Float or Int, not Double.
 */
private val PHONE_H   = PHONE_W * (318.0 / 184.0).toFloat()   // 166.dp

// Phone mockup: a scaled, framed card holding the screen content and a bar at the bottom.
@Composable
private fun Phone(line: Color, scale: Float, textAlpha: Float, fileAlpha: Float) {
    // The scale is applied in the graphics layer, so layout still reserves the unscaled 96dp
    // width, and the clip, background and border scale with it.
    Box(
        modifier = Modifier
            .size(PHONE_W, PHONE_H)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(RoundedCornerShape(12.dp))
            .background(DS.cardBG)
            .border(LINE_W, line, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        ScreenContent(
            line = line, textAlpha = textAlpha, fileAlpha = fileAlpha,
            23.dp,
            14.dp,
            fileScale = 0.82f, dy = -5.dp,
        )
        // Bar pinned to the bottom center of the frame
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The bar is as thick as the frame's border, since both use LINE_W.
            Bar(w = 18.dp, h = LINE_W, color = line)
        }
    }
}
