/*
 * Plain value holder for one number glyph's resource, metrics and padded size.
 */
package com.sellatro.app.ui.theme

data class NumberGlyph(
    val kind: String,
    val value: String,
    val points: Float,
    val weight: String,
    val resource: Int,
    val resourceName: String,
    val advance: Float,
    val lineHeight: Float,
    val paddedWidth: Float,
    val paddedHeight: Float,
)
