package com.sellatro.app.ui.theme

/**
 * One row of the letter-key glyph table: kind, value, point size, weight, drawable and its name,
 * and the drawn width and height in dp. Equality compares every field.
 */
data class LetterGlyph(
    val kind: String,
    val value: String,
    val points: Float,
    val weight: String,
    val resource: Int,
    val resourceName: String,
    val width: Float,
    val height: Float,
)
