package com.sellatro.app.ime.panel

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// The full-mode backspace is a delete silhouette (48x31 units, straight edges +
// chamfer point) with a 21-37 / 7-24 X. It is stroked in the label color at
// 3 units of the 48-unit viewBox, not filled.
@Composable
fun PictureFullDeleteGlyph(
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Height is 31/48 of the width (about 10.33dp), matching the 48x31 viewBox.
    Canvas(
        modifier
            .size(width = 16.dp, height = (31f / 48f * 16f).dp)
            .clipToBounds(),
    ) {
        // x and y scale separately, so the glyph stays undistorted only at this 48:31 size.
        fun xy(x: Float, y: Float) = Offset(x / 48f * size.width, y / 31f * size.height)
        // Vertices sit 1.5 units in (half the stroke) so strokes reach the edges; the right edge's
        // outer half is clipped.
        val outline = listOf(
            xy(13.5f, 1.5f), xy(47.5f, 1.5f), xy(47.5f, 29.5f),
            xy(13.5f, 29.5f), xy(1.5f, 15.5f),
        )
        val shape = Path().apply {
            moveTo(outline[0].x, outline[0].y)
            outline.drop(1).forEach { lineTo(it.x, it.y) }
            close()
        }
        // 3 units of the 48-unit viewBox, scaled to the drawn width.
        val strokeWidth = 3f / 48f * size.width
        drawPath(
            path = shape,
            color = color,
            style = Stroke(width = strokeWidth),
        )
        // Butt caps end each X stroke exactly at its endpoints.
        drawLine(
            color = color,
            start = xy(21f, 7f),
            end = xy(37f, 24f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Butt,
        )
        drawLine(
            color = color,
            start = xy(37f, 7f),
            end = xy(21f, 24f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Butt,
        )
    }
}
