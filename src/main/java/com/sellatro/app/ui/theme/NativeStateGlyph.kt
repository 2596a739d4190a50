package com.sellatro.app.ui.theme

/**
 * Value type whose equality compares all six fields.
 */
private data class NativeStateGlyph(
    val symbol: String,
    val resource: Int,
    val width: Float,
    val height: Float,
    val points: Float,
    val weight: String,
)
