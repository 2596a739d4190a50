/*
 * Decides T9 upward swipes and holds the normal and highlighted font and offset sizes.
 */
package com.sellatro.app.ime.panel

import kotlin.math.abs

object AppleT9GesturePolicy {
    const val NORMAL_FONT = 10f; const val HOT_FONT = 15f
    const val NORMAL_RIGHT = 6f; const val HOT_RIGHT = 4f
    const val NORMAL_TOP = 4f; const val HOT_TOP = 2f
    fun threshold(height: Float) = maxOf(18f, height * 0.5f)
    /**
     * Needs upward travel past the threshold and vertical motion more than 1.5 times the
     * horizontal.
     */
    fun isSwipeUp(dx: Float, dy: Float, height: Float) = dy < -threshold(height) && abs(dy) > abs(dx) * 1.5f
}
