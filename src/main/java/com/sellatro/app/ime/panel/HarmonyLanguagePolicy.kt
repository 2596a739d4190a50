package com.sellatro.app.ime.panel

import kotlin.math.max
import kotlin.math.min

object HarmonyLanguagePolicy {
    /** Scale factor for the language label, clamped to at least 0.6; 1 for empty bounds. */
    fun scale(w: Float, h: Float): Float {
        if (w <= 0f || h <= 0f) return 1f
        var scale = min(1f, (w - 8) / 30f)
        // When the label would reach within 12 of the right edge, height also caps the scale at
        // 0.9.
        if ((30 * scale + w) / 2 > w - 12) scale = min(scale, min(0.9f, (h - 22) / 32f))
        return max(0.6f, scale)
    }
}
