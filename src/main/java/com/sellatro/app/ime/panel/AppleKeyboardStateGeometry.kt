/*
 * Holds fixed sizes for the candidate row, finder tabs and the emoji panel, and derives finder
 * font sizes and emoji cell sizes from key height or width.
 */
package com.sellatro.app.ime.panel

import kotlin.math.ceil
import kotlin.math.floor

object AppleKeyboardStateGeometry {
    const val CANDIDATE_ROW_HEIGHT = 40f
    const val CANDIDATE_RESERVE_WIDTH = 43.3f
    const val CANDIDATE_FONT_REGULAR = true
    const val CANDIDATE_CHIP_HEIGHT = 36f
    const val CANDIDATE_PADDING = 11f
    const val FINDER_TAB_HEIGHT = 27f
    const val FINDER_TAB_WIDTH = 72f
    const val FINDER_RAIL_WIDTH = 66f
    const val FINDER_ROW_HEIGHT = 48f
    const val FINDER_TAB_FONT = 15f
    const val SYMBOL_EMOJI_FONT = 28f

    data class Fit(val font: Float, val units: Int)

    fun finderColumns(split: Boolean): Int = if (split) 5 else 5

    /**
     * The font is floor((cellWidth − 4) / units), clamped to 14 at least and to 18 or 16 at most.
     * The result also says how many cells, from 1 to 5, the text spans. Example: "abc" in 60 gives
     * 1.65 units, fit 33 and font 18, then ceil(33.7 / 60) = 1 cell.
     */
    fun finderFit(text: String, cellWidth: Float): Fit {
        // ASCII code points count as 0.55 em, everything else as a full em
        var units = 0f
        var length = 0
        text.codePoints().forEach { codePoint ->
            units += if (codePoint <= 0x7f) 0.55f else 1f
            length++
        }
        val maximum = if (length <= 3) 18f else 16f
        val fit = floor((cellWidth - 4f) / maxOf(units, 0.55f))
        val font = maxOf(14f, minOf(maximum, fit))
        val units5 = ceil((units * font + 4f) / cellWidth.coerceAtLeast(1f)).toInt().coerceIn(1, 5)
        return Fit(font, units5)
    }

    fun symbolEndWidth(width: Float, nineGrid: Boolean): Float = (if (nineGrid) 1.5f else 1.35f) * (width - 54f) / 10f

    /**
     * Four key heights plus 18, shared over five cells.
     */
    fun emojiCellHeight(keyHeight: Float): Float = (keyHeight * 4f + 18f) / 5f
    fun emojiGridHeight(keyHeight: Float): Float = keyHeight * 3f + 12f
    fun emojiFont(keyHeight: Float): Float = minOf(36f, emojiCellHeight(keyHeight) - 8f) * 0.85f * 0.9f
}
