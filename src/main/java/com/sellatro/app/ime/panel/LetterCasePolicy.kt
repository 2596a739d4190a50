/*
 * Holds sizes and rules for a hold-to-pick letter case popup: options offers upper and lower case
 * only when english is set, selected picks the second option once the drag passes 12, and
 * panelShift nudges the popup inward at row edges.
 */
package com.sellatro.app.ime.panel

internal object LetterCasePolicy {
    const val HOLD_MS: Long = 350L
    const val HOLD_SLOP: Float = 12f
    const val TIMEOUT_MS: Long = 6_000L
    const val SWITCH_DX: Float = 12f
    const val PANEL_WIDTH: Float = 98f
    const val PANEL_HEIGHT: Float = 52f
    const val PANEL_RADIUS: Float = 12f
    const val PANEL_PADDING: Float = 5f
    const val CELL_SIZE: Float = 42f
    const val CELL_GAP: Float = 4f
    const val CELL_FONT: Float = 24f
    const val CELL_RADIUS: Float = 8f

    fun options(ch: Char, english: Boolean): List<String>? =
        if (english) {
            listOf(ch.uppercaseChar().toString(), ch.lowercaseChar().toString())
        } else {
            null
        }

    fun selected(dx: Float): Int = if (dx > SWITCH_DX) 1 else 0

    /**
     * Only rows 0 and 1 shift; the first key moves right and the last moves left, by 30 on row 0
     * and 14 on row 1.
     */
    fun panelShift(row: Int, index: Int, count: Int): Float {
        if (row >= 2) return 0f
        return when (index) {
            0 -> if (row == 0) 30f else 14f
            count - 1 -> if (row == 0) -30f else -14f
            else -> 0f
        }.toFloat()
    }
}
