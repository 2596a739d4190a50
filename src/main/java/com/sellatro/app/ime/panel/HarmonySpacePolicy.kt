package com.sellatro.app.ime.panel

import kotlin.math.abs

object HarmonySpacePolicy {
    const val HOLD_MS = 250L

    /** True for a mostly vertical upward swipe. */
    fun zero(dx: Float, dy: Float): Boolean = -dy > 18f && abs(dx) < 18f

    /**
     * Moving more than 24 on either axis abandons the gesture.
     */
    fun abandon(dx: Float, dy: Float): Boolean = abs(dx) > 24f || abs(dy) > 24f
}
