package com.sellatro.app.ime.panel

/**
 * Live preview timing: a short settle delay, capped so the total hold stays within
 * [MAX_HOLD_MS].
 */
internal object LivePreviewTiming {
    const val SETTLE_MS: Long = 220
    const val MAX_HOLD_MS: Long = 700

    /** Remaining delay after [waitedMs] has already passed; never negative. */
    fun delayMs(waitedMs: Long): Long = minOf(SETTLE_MS, MAX_HOLD_MS - waitedMs).coerceAtLeast(0)
}
