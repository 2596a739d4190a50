/*
 * Draws one of a fixed set of bundled glyphs, looked up by symbol name and tinted with one color.
 * Each glyph is centered in a square canvas. Every entry gives the drawable, the side of that
 * canvas and the glyph's own draw size in dp, so glyphs of different proportions sit in matching
 * square slots.
 */
package com.sellatro.app.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.sellatro.app.R

private val stateGlyphs = listOf(
    NativeStateGlyph("cloud.fill", R.drawable.apple_state_glyph_000, 15f, 12f, 8f, "regular"),
    NativeStateGlyph("pencil.line", R.drawable.apple_state_glyph_001, 26f, 25f, 19f, "regular"),
    NativeStateGlyph("mic.fill", R.drawable.apple_state_glyph_002, 25f, 28f, 19f, "medium"),
    NativeStateGlyph("arrowshape.turn.up.right", R.drawable.apple_state_glyph_003, 28f, 25f, 19f, "regular"),
    NativeStateGlyph("xmark", R.drawable.apple_state_glyph_004, 23f, 22f, 18f, "medium"),
)

@Composable
fun AppleStateSymbol(
    symbol: String,
    tint: Color,
    modifier: Modifier = Modifier,
    description: String? = null,
) {
    // Throws NoSuchElementException for any symbol not in stateGlyphs, since there is no fallback
    // glyph.
    val glyph = stateGlyphs.first { it.symbol == symbol }
    val painter = painterResource(glyph.resource)
    Canvas(
        modifier = modifier
            .size(glyph.points.dp)
            .semantics { description?.let { contentDescription = it } },
    ) {
        val drawWidth = glyph.width.dp.toPx()
        val drawHeight = glyph.height.dp.toPx()
        // Center the glyph inside the square canvas
        val dx = (size.width - drawWidth) / 2f
        // This is half of the space left over on each axis: a 20dp-wide glyph in a 28dp canvas
        // starts 4dp from the left edge.
        val dy = (size.height - drawHeight) / 2f
        drawContext.transform.translate(dx, dy)
        // The finally undoes the translation even if the painter throws, so later drawing in this
        // scope is not shifted.
        try {
            with(painter) {
                draw(
                    size = Size(drawWidth, drawHeight),
                    colorFilter = ColorFilter.tint(tint),
                )
            }
        } finally {
            drawContext.transform.translate(-dx, -dy)
        }
    }
}
