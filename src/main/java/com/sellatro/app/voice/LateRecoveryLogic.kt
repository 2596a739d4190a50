/*
 * Decides whether buffered PCM may be sent and whether a saved recording has outlived its fixed
 * age limit.
 */
package com.sellatro.app.voice

/**
 * 迟到恢复的纯决策：可发送判定 + 过期判定。纯函数零 IO。
 */
object LateRecoveryLogic {
    enum class Sendable { OK, TOO_SHORT, TOO_LARGE }

    /** 少于 sampleRate/5 字节视为过短；超过 MAX_PCM_BYTES 视为过大。 */
    fun sendable(pcmBytes: Int, sampleRate: Int): Sendable = when {
        // At 16000 Hz the floor is 16000 / 5 = 3200 bytes.
        pcmBytes < sampleRate / 5 -> Sendable.TOO_SHORT
        pcmBytes > MAX_PCM_BYTES -> Sendable.TOO_LARGE
        else -> Sendable.OK
    }

    const val TTL_MS = 600_000L                 // 10 分钟
    const val MAX_PCM_BYTES = 8 * 1024 * 1024

    fun isExpired(savedAt: Long, now: Long): Boolean = now - savedAt > TTL_MS
}
