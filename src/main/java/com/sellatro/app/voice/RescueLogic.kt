package com.sellatro.app.voice

/**
 * Pure helpers for the WebSocket rescue flow.
 */
object RescueLogic {

    /** Reconnect backoff delays (ms) for successive retries; the last value repeats once exhausted. */
    val DELAYS_MS = longArrayOf(200, 500, 1000, 2000)

    /** Bytes of 16 kHz / s16le / mono audio per millisecond. */
    const val BYTES_PER_MS = 32

    /** Longest session (ms of audio) that may still be replayed. */
    const val REPLAY_MAX_MS = 60_000

    /** Accelerated replay rate, so a backlog is pushed faster than real time. */
    const val SPEED = 1.25

    /** Backoff delay for the given retry index (out-of-range indices clamp to the first or last delay). */
    fun delayFor(retry: Int): Long = DELAYS_MS[retry.coerceIn(0, DELAYS_MS.size - 1)]

    /** Duration in ms represented by a buffer of [frameBytes] bytes of s16le audio. */
    fun frameMs(frameBytes: Int): Int = frameBytes / BYTES_PER_MS

    /** Whether a session of [sessionBytes] audio bytes is small enough to replay. */
    fun canReplay(sessionBytes: Int): Boolean = sessionBytes <= REPLAY_MAX_MS * BYTES_PER_MS

    /** Pacing sleep (ms) between sub-frames when streaming at [SPEED]× real time, min 1 ms. */
    fun replaySleepMs(frameBytes: Int): Long = (frameMs(frameBytes) / SPEED).toLong().coerceAtLeast(1)

    /**
     * How long the finish path may wait for the queued audio to drain, given how many audio
     * bytes are still pending. Draining runs at [SPEED]× real time, so the estimate accounts
     * for the acceleration. +5 s of headroom is added on top.
     */
    fun finishDrainTimeoutMs(pendingBytes: Long): Long =
        (pendingBytes / BYTES_PER_MS / SPEED).toLong() + 5_000
}
