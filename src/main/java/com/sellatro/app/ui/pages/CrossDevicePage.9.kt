package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.DS

@Composable
private fun ScreenContent(
    line: Color,
    textAlpha: Float,
    fileAlpha: Float,
    barWidth: Dp,
    tailWidth: Dp,
    fileScale: Float,
    dy: Dp,
) {
    // Both children are centred in one Box, so the bars and the file glyph overlap, and dy shifts
    // them together.
    Box(
        modifier = Modifier.offset(y = dy),
        contentAlignment = Alignment.Center,
    ) {
        // Screen content: three text bars.
        Column(
            modifier = Modifier.alpha(textAlpha),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Bar(barWidth, 2.5.dp, line)
            Bar(barWidth, 2.5.dp, line)
            Bar(tailWidth, 2.5.dp, line)
        }
        // File glyph, faded and scaled together.
        Box(
            modifier = Modifier.graphicsLayer {
                // graphicsLayer scales about the layer's centre by default, so fileScale grows or
                // shrinks the glyph in place rather than from its top-left corner.
                alpha = fileAlpha
                scaleX = fileScale
                scaleY = fileScale
            },
            contentAlignment = Alignment.TopStart,
        ) {
            FileGlyph(24.dp, 17.dp, 10.dp, 4.dp, 4.dp, DS.label)
        }
    }
}
