package com.sellatro.app.ui.theme

/**
 * Module-visible value type (AppleStateGlyphs.kt builds its table from it); equality compares all
 * six fields.
 */
internal data class NativeStateGlyph(
    val symbol: String,
    val resource: Int,
    val width: Float,
    val height: Float,
    val points: Float,
    val weight: String,
)
