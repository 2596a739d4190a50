package com.sellatro.app.ime.panel

/**
 * Harmony full-keyboard key widths, derived from the board width.
 */
object HarmonyFullGeometry {
    data class Letters(val unit: Float, val row2Inset: Float, val side: Float,
                       val delete: Float, val third: Float, val bottom: List<Float>)

    /** [split]: widens every divisor by 1.6 slots. */
    fun letters(width: Float, split: Boolean = false): Letters {
        val extra = if (split) 1.6f else 0f
        /**
         * Example: width 1000, unsplit gives unit 100, so key 96 and row2Inset 52.
         */
        val unit = width / (10f + extra)          // per row-1 slot
        val row2Inset = unit / 2f + 2f
        // row-3 slot; the side keys are 1.3 and 1.34 of it
        val sideSlot = width / (9.64f + extra)
        val side = 1.3f * sideSlot - 4f
        val del = 1.34f * sideSlot - 4f
        val third = sideSlot - 4f
        // bottom row: 1.59/1.09/4.65/1.19/1.49 shares of the width, minus 4px spacing
        val weights = listOf(1.59f, 1.09f, 4.65f, 1.19f, 1.49f)
        /**
         * Weights sum to 10.01. With width 1000 unsplit, the middle key gets 4.65*1000/10.01-4 ≈
         * 460.5.
         */
        val bw = weights.map { it * width / (weights.sum() + extra) - 4f }
        /**
         * Only unit loses the 4px spacing here; row2Inset stays based on the full slot.
         */
        return Letters(unit - 4f, row2Inset, side, del, third, bw)
    }
}
