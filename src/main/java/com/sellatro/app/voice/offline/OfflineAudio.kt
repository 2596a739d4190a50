/*
 * Turns little-endian 16-bit PCM into floats, drops recognizer text that has no content, and
 * decides when offline dictation runs and when a cloud failure may fall back to it.
 */
package com.sellatro.app.voice.offline

object OfflineAudio {
    /**
     * Each byte pair is one sample, low byte first, and an odd trailing byte is dropped; the bytes
     * 0x00,0x80 give -32768, which maps to -1.0.
     */
    fun samples(pcm: ByteArray): FloatArray = FloatArray(pcm.size / 2) { i ->
        val value = (pcm[i * 2].toInt() and 255) or (pcm[i * 2 + 1].toInt() shl 8)
        value.toShort() / 32768f
    }

    fun clean(text: String): String {
        val value = text.trim()
        // Text made only of punctuation or spaces becomes empty.
        return if (value.any(Char::isLetterOrDigit)) value else ""
    }

    fun shouldUseOffline(task: String, modelReady: Boolean, enabled: Boolean, noNetwork: Boolean): Boolean {
        return task == "dictate" && modelReady && (enabled || noNetwork)
    }

    fun fallbackAllowed(code: String, message: String): Boolean {
        val hardFailure = setOf("QUOTA_EXCEEDED", "UNAUTHORIZED", "NO_AUTH", "DEVICE_PREEMPTED")
        // Hard failures are checked first, so they block fallback even when the message also
        // matches a network keyword.
        if (code in hardFailure || "额度" in message || "登录" in message) return false
        return code in setOf(
            "STREAM_CLOSED", "CONNECT_FAIL", "STREAM_FAIL", "STARTED_TIMEOUT", "TERMINAL_TIMEOUT", "ASR_ERROR", "REPLAY_DRAIN_TIMEOUT",
        ) || "网络" in message || "连接" in message || message.startsWith("识别失败")
    }

    const val SAMPLE_RATE = 16_000
    /**
     * That is 25 seconds, or 400,000 samples (800,000 bytes).
     */
    const val CHUNK_SAMPLES = SAMPLE_RATE * 25
}
