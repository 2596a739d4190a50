package com.sellatro.app.ime.panel

import androidx.compose.ui.graphics.Color

/** One glow blob: position and size, drift offsets, animation period in ms,
 *  and its calm and hot colors. */
internal data class GlowBlob(
    val fx: Float, val fy: Float, val fw: Float, val fh: Float,
    val dx: Float, val dy: Float,
    val ms: Int, val calm: Color, val hot: Color,
)
