/*
 * Maps a failure code, with an optional server message, to user-facing text. `of` gives the final
 * panel message and `rescueNote` gives the text shown while recovering. Both are `when` chains
 * where the first matching branch wins, and both call `isRateLimited`, so a rate-limited code and
 * message pair reads as busy in each.
 */
package com.sellatro.app.voice

/**
 * 失败码/原因 → 用户可读文案。纯函数。
 *
 * 文案原则：操作向(该怎么办)、不暴露内部术语。
 *
 * 云端被限流时，限流判定同时看码串与服务端原始消息；同一判定用于 of 与 rescueNote。
 */
object FailureNotice {
    const val POLISH_FALLBACK = "润色失败，已按原稿上屏"
    const val DEVICE_PREEMPTED = "DEVICE_PREEMPTED"

    /** 面板提示（对应错误态）：无权限/网络/服务忙，带下一步动作。 */
    fun of(code: String, serverMsg: String = ""): String = when {
        code == "NO_PERMISSION" -> "需要麦克风权限"
        code.startsWith("MIC_") || code == "INIT_FAIL" || code == "BAD_BUFFER" ->
            "麦克风采集暂时不可用，请重试"
        code == "CODEC_FAILED" || code == "AUDIO_BUFFER_OVERFLOW" -> "录音处理暂时失败，请重试"
        code == "STARTED_TIMEOUT" || code == "TERMINAL_TIMEOUT" -> "语音服务响应超时，请稍后再试"
        code == "NO_AUTH" -> "请先登录"
        code == "UNAUTHORIZED" -> "登录已过期，请重新登录"
        // 同账号他端占用导致的会话终止：有服务端消息用原文，否则用专属文案；先于限流与兜底判定。
        code == DEVICE_PREEMPTED -> if (serverMsg.isEmpty())
            "账号正在另一台设备上使用，本次录音已停止" else serverMsg
        // This check comes before the service-error codes below. So code "ASR_ERROR" with message
        // "429 too many" reads as busy, not unavailable.
        isRateLimited(code, serverMsg) -> "语音服务繁忙，请稍后再试"
        code == "POLISH_FAILED" -> POLISH_FALLBACK
        code == "ALI_FAIL" || code == "ASR_ERROR" || code == "UPSTREAM_UNAVAILABLE" ||
            code == "AUDIO_DECODE_FAILED" || code == "BAD_FRAME" -> "语音服务暂时不可用，请稍后再试"
        // An unknown code falls back to the server message verbatim. An unknown code with an empty
        // message gets the network text.
        serverMsg.isNotEmpty() -> serverMsg
        else -> "网络连接不佳"
    }

    /**
     * 被打断后正在恢复时的文案：提示用户继续说；限流时提示正在切换。
     */
    fun rescueNote(code: String, serverMsg: String = ""): String = when {
        code == "CODEC_FAILED" || code == "AUDIO_BUFFER_OVERFLOW" -> "录音处理暂时失败，正在恢复，请继续说"
        code == "STARTED_TIMEOUT" || code == "TERMINAL_TIMEOUT" -> "语音服务响应较慢，正在接回，请继续说"
        isRateLimited(code, serverMsg) -> "语音服务繁忙，正在切换，请继续说"
        code == "ALI_FAIL" || code == "ASR_ERROR" || code == "UPSTREAM_UNAVAILABLE" ||
            code == "AUDIO_DECODE_FAILED" || code == "BAD_FRAME" -> "语音服务开小差，正在接回，请继续说"
        else -> "网络重连中，请继续说"
    }

    /**
     * 识别限流：码串与服务端消息合并后(小写)含 429/rate limit/ratelimit/too many/throttl，
     * 或服务端消息含 限流/繁忙/过载。
     */
    fun isRateLimited(code: String, serverMsg: String): Boolean {
        // Joining the two arguments with a space lets the English markers match in either one. The
        // Chinese markers are checked only in `serverMsg`.
        val hay = (code + " " + serverMsg).lowercase()
        return hay.contains("429") ||
            hay.contains("rate limit") || hay.contains("ratelimit") ||
            hay.contains("too many") || hay.contains("throttl") ||
            serverMsg.contains("限流") || serverMsg.contains("繁忙") || serverMsg.contains("过载")
    }
}
