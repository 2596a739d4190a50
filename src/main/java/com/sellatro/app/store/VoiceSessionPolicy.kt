/*
 * Pure rules that normalize mode and minute values, compute a countdown deadline, and decide
 * whether a session counts as active.
 */
package com.sellatro.app.store

object VoiceSessionPolicy {
    val presets = listOf(1, 5, 10, 15, 30)
    fun mode(raw: String): String = if (raw == "notification") raw else "quick"
    fun readMinutes(raw: Int): Int = if (raw in 1..120) raw else 30
    fun clampMinutes(raw: Int): Int = raw.coerceIn(1, 120)
    /**
     * Out-of-range minutes fall back to 30, so deadline(now, 0) is now + 1,800,000 ms.
     */
    fun deadline(now: Long, minutes: Int): Long = readMinutes(minutes) * 60_000L + now
    fun active(enabled: Boolean, mode: String, deadline: Long, now: Long): Boolean =
        enabled && (mode(mode) == "quick" || deadline > now)
}
