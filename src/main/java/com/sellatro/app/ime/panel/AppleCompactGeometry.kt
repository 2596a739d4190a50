/*
 * Computes the x positions of compact panel keys in a 64-high strip with 6-unit margins, laid out
 * as seven weighted keys, three equal keys while recording, or nine equal punctuation keys. `zone`
 * builds on `edges`, which builds on `widths`, so all three share one layout.
 */
package com.sellatro.app.ime.panel

import kotlin.ranges.coerceAtLeast

object AppleCompactGeometry {
    val MAIN_WEIGHTS = listOf(1.5f, 1f, 1f, 1f, 1f, 1f, 1.5f)
    const val HEIGHT = 64f
    const val EDGE = 6f

    fun widths(width: Float, recording: Boolean = false, punctuation: Boolean = false): List<Float> {
        val inner = (width - EDGE * 2f).coerceAtLeast(0f)
        return when {
            recording -> List(3) { inner / 3f }
            punctuation -> List(9) { inner / 9f }
            else -> MAIN_WEIGHTS.map { it * inner / MAIN_WEIGHTS.sum() }
        }
    }

    /**
     * Running right edges; the last is pinned to the full width. Example: width 100 gives edges
     * 22.5, 33.5 … 83.5, then 100 instead of 94.
     */
    fun edges(width: Float, recording: Boolean = false, punctuation: Boolean = false): List<Float> {
        var x = EDGE
        return widths(width, recording, punctuation)
            .map { x += it; x }
            .toMutableList()
            .also { it[it.lastIndex] = width }
    }

    fun zone(x: Float, width: Float, recording: Boolean = false, punctuation: Boolean = false): Int {
        val edges = edges(width, recording, punctuation)
        // Touches at or past every edge fall into the last key.
        return edges.indexOfFirst { x < it }.takeIf { it >= 0 } ?: edges.lastIndex
    }
}
