/*
 * Draws a clipboard icon from a fixed table of drawables. It picks the entry whose symbol, point
 * size and weight all match. The Canvas takes the glyph's natural dp size, and the drawable is
 * painted at its padded size, centred on that box and tinted with the given colour. In every entry
 * the padded size is larger than the natural size.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Symbol names repeat at other sizes, such as trash at 14 semibold and at 11.5 medium, so all
 * three keys are needed to pick one row.
 */
internal val clipboardGlyphs = listOf(
    ClipboardGlyph("chevron.down",14f,"semibold",com.sellatro.app.R.drawable.apple_clipboard_glyph_000,15.666667f,10f,20f,14f),
    ClipboardGlyph("trash",14f,"semibold",com.sellatro.app.R.drawable.apple_clipboard_glyph_001,15.666667f,18.333334f,20f,23f),
    ClipboardGlyph("slider.horizontal.3",14f,"semibold",com.sellatro.app.R.drawable.apple_clipboard_glyph_002,18f,15f,22f,19f),
    ClipboardGlyph("ellipsis",15f,"semibold",com.sellatro.app.R.drawable.apple_clipboard_glyph_003,17f,6f,21f,10f),
    ClipboardGlyph("doc.on.clipboard",13f,"medium",com.sellatro.app.R.drawable.apple_clipboard_glyph_004,16.666666f,18.333334f,21f,23f),
    ClipboardGlyph("delete.left",15f,"semibold",com.sellatro.app.R.drawable.apple_clipboard_glyph_005,19.666666f,16.666666f,24f,21f),
    ClipboardGlyph("doc.on.clipboard",28f,"regular",com.sellatro.app.R.drawable.apple_clipboard_glyph_006,34.666668f,38.666668f,39f,43f),
    ClipboardGlyph("text.badge.plus",28f,"regular",com.sellatro.app.R.drawable.apple_clipboard_glyph_007,34.333332f,30f,39f,34f),
    ClipboardGlyph("trash",11.5f,"medium",com.sellatro.app.R.drawable.apple_clipboard_glyph_008,13.333333f,14.666667f,18f,19f)
)

@Composable
internal fun ClipboardNativeSymbol(symbol: String, points: Float, weight: String, tint: Color, description: String? = null, modifier: Modifier = Modifier) {
    // single throws if zero or several rows match. Points are compared with exact Float equality,
    // so callers must pass the listed value, such as 11.5f.
    val glyph = clipboardGlyphs.single { it.symbol == symbol && it.points == points && it.weight == weight }
    val painter = painterResource(glyph.resource)
    // The content description is set only when one is given.
    Canvas(modifier.size(glyph.naturalWidth.dp, glyph.naturalHeight.dp).semantics(mergeDescendants = false) { if (description != null) contentDescription = description }) {
        val renderWidth = glyph.paddedWidth.dp.toPx()
        val renderHeight = glyph.paddedHeight.dp.toPx()
        // The offsets are negative. For chevron.down, x = (15.67 - 20) / 2 ≈ -2.17 dp and y = (10
        // - 14) / 2 = -2 dp, computed in pixels.
        val x = (size.width - renderWidth) / 2f
        val y = (size.height - renderHeight) / 2f
        translate(x, y) { with(painter) { draw(Size(renderWidth, renderHeight), colorFilter = ColorFilter.tint(tint)) } }
    }
}
