/*
 * Tracks a panel height scale while dragging, committing it on settle and keeping the original
 * value for cancel.
 */
package com.sellatro.app.ime.panel

import kotlin.ranges.coerceIn

class AppleHeightAdjustment(val original: Float) {
    var dragged = original
        private set
    var settled = original
        private set
    val hostScale: Float get() = 1.3f
    /**
     * Every 264 dp of drag shifts the scale by 1, and dragging upward raises it. Example: start
     * 1.0, delta −26.4 gives 1.1.
     */
    fun dragByDp(deltaFromStart: Float, start: Float = settled) {
        dragged = (start - deltaFromStart / 264f).coerceIn(0.75f, 1.3f)
    }
    fun settle() { settled = dragged }
    fun reset() { dragged = 0.85f; settle() }
    fun finish(commit: Boolean) = if (commit) dragged else original
}
