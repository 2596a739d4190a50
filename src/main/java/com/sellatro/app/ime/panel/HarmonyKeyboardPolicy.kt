/*
 * Holds fixed key metrics and stateless functions: one classifies an upward swipe, and one splits
 * a board width into nine-key widths.
 */
package com.sellatro.app.ime.panel

import kotlin.math.abs

/**
 * Harmony keyboard gesture and geometry policy.
 */
object HarmonyKeyboardPolicy {
    const val RADIUS = 8f
    const val ROW_GAP = 6.6f
    const val FULL_INSET = 2f
    const val NINE_INSET = 3.5f
    const val T9_FONT = 20f

    fun t9Font(h: Int): Float = PictureKeyboardMetrics.letterFont(h)
    fun t9Sup(h: Int): Float = h * 9.5f / 54f

    /**
     * True only for a mainly upward drag. For example, dx=10 and dy=-20 passes when not composing
     * (20>18 and 20>15) but fails while composing, where the threshold is 30.
     */
    fun swipe(dx: Float, dy: Float, composing: Boolean): Boolean =
        -dy > (if (composing) 30f else 18f) && -dy > abs(dx) * 1.5f

    data class Nine(val unit: Float, val left: Float, val right: Float, val bottom: List<Float>)

    /** Nine-key widths; each excludes 7px of key spacing. */
    fun nine(width: Float): Nine {
        val unit = (width - 8.666667f + 7f) / 4.75f
        return Nine(
            unit - 7f,
            unit * 0.875f - 7f,
            unit * 0.875f - 7f,
            listOf(0.875f, 0.694f, 1.612f, 0.694f).map { it * unit - 7f },
        )
    }
}
