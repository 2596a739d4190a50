/*
 * Derives key sizes for the letter and nine-key layouts from the available width. Each unit is the
 * width left after fixed column gaps, divided by the total key weight of its row. The split letter
 * layout adds extra gaps and 1.6 units of weight.
 */
package com.sellatro.app.ime.panel

object AppleKeyboardGeometry {
    const val COLUMN_GAP = 6f
    const val QWERTY_ROW_GAP = 10f
    const val ROW3_SIDE_GAP = 16f
    const val LETTER_FONT = 22f
    const val T9_LETTER_FONT = 19.5f
    const val T9_SUP_FONT = 10f
    const val KEY_RADIUS = 5f

    data class Letters(val unit: Float, val row2Inset: Float, val side: Float, val bottom: List<Float>)
    data class Nine(val unit: Float, val left: Float, val right: Float, val bottom: List<Float>)

    fun letters(width: Float, split: Boolean = false): Letters {
        val factor = if (split) 1.6f else 0f
        /**
         * Ten keys and nine gaps in the top row.
         */
        val unit = (width - COLUMN_GAP * (9f + if (split) 1f else 0f)) / (10f + factor)
        val side = if (split) {
            (width - COLUMN_GAP * 9f) / (9.64f + factor) * 1.3f
        } else {
            (width - unit * 7f - COLUMN_GAP * 6f - ROW3_SIDE_GAP * 2f) / 2f
        }
        val bottomRatios = listOf(1.584f, 1f, 4.794f, 1.106f, 2.316f)
        // the split layout has two extra gaps in the bottom row
        val extraGaps = if (split) 2f else 0f
        val totalWeight = bottomRatios.sum() + factor
        /**
         * Five bottom keys need four gaps.
         */
        val bottomUnit = (width - COLUMN_GAP * (4f + extraGaps)) / totalWeight
        return Letters(
            unit,
            if (split) 18f else (unit + COLUMN_GAP) / 2f,
            side,
            bottomRatios.map { it * bottomUnit },
        )
    }

    fun nine(width: Float): Nine {
        // Five columns with four gaps: three unit columns plus two side columns of 0.854 units
        // each, giving 4.708 units in total.
        val unit = (width - COLUMN_GAP * 4f) / 4.708f
        val left = unit * 0.854f
        val right = unit * 0.854f
        return Nine(unit, left, right, listOf(0.854f, 0.626f, 1.748f, 0.626f).map { it * unit })
    }
}
