/*
 * Keeps at most one pending commit. onCommit records each new commit and judges the one before it.
 * onHostDelete counts backspaced characters against that pending commit. A correction is reported
 * only when the earlier commit was deleted exactly in full within the window and then replaced
 * under the same input key.
 */
package com.sellatro.app.learn

/**
 * 「立即纠正」静默学习的提交跟踪。
 *
 * 思路：用户上屏一段文字后，若在短时间窗内连续退格删除了整段原样文本，又以同一编码串重新上屏
 * 了别的文字，说明刚才那段是错的——返回被改掉的旧文字，供调用方学习。
 *
 * 有意收紧，宁可漏记也不误记：删除字数必须恰好覆盖整段提交；窗口须短；且只看上一次上屏——
 * 连着打下一段即视为接受原样。纯函数，无 Android 依赖，可 JUnit。
 */
class CorrectionTracker {

    private class Pending(
        val inputKey: String,
        val text: String,
        val committedAtMs: Long,
        var deleted: Int,
    )

    private var pending: Pending? = null

    /**
     * @param inputKey 这次提交所敲的编码串（拼音 / 九宫数字），只在同一打字上下文才好关联
     * @param text 上屏的文字
     * @param nowMs 提交时间（单调时钟）
     * @return 刚确认作废的旧文字（触发一次学习）；无则 null
     */
    fun onCommit(inputKey: String, text: String, nowMs: Long): String? {
        val prev = pending
        // The new commit becomes pending before any check, so even a detected correction starts
        // tracking the replacement text.
        pending = Pending(inputKey, text, nowMs, 0)
        if (prev == null || text.isEmpty()) return null
        // 必须整段被改掉，否则不记
        if (prev.deleted != prev.text.length) return null
        // 只跨同一打字上下文（同一段敲法之后立即重上屏）
        if (prev.inputKey != inputKey) return null
        // 同一串重复确认不算；窗口外不算
        if (prev.text == text) return null
        if (nowMs - prev.committedAtMs > WINDOW_MS) return null
        return prev.text
    }

    fun onHostDelete(chars: Int, nowMs: Long) {
        val p = pending ?: return
        if (chars <= 0) return
        if (nowMs - p.committedAtMs > WINDOW_MS) {
            pending = null
            return
        }
        // Deletes add up across calls. For example, a 3-character commit followed by deletes of 1
        // and 2 reaches exactly 3, which onCommit accepts. One more delete drops tracking.
        p.deleted += chars
        if (p.deleted > p.text.length) pending = null // 越界删除 = 粗暴退格，不纳入学习
    }

    fun reset() { pending = null }

    fun isTracking(): Boolean = pending != null

    companion object {
        /** 删除须在此窗内完成 */
        const val WINDOW_MS = 15_000L
    }
}
