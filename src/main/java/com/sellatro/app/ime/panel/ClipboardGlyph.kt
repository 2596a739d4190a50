/*
 * One drawable clipboard symbol: lookup keys, resource id, natural and padded sizes.
 */
package com.sellatro.app.ime.panel

data class ClipboardGlyph(
    val symbol: String,
    val points: Float,
    val weight: String,
    val resource: Int,
    val naturalWidth: Float,
    val naturalHeight: Float,
    val paddedWidth: Float,
    val paddedHeight: Float,
)
