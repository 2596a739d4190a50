/*
 * Upward-travel thresholds for a voice arc: shown past 12, selected from 40.
 */
package com.sellatro.app.ime.panel

object HarmonyVoiceArcPolicy {
    const val HOLD_MS = 350L

    fun reveal(up: Float): Boolean = up > 12f

    fun selected(up: Float): Boolean = up >= 40f
}
