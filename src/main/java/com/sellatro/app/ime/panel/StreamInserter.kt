/*
 * Feeds streaming recognition text into the editor at a steady pace. push appends to a shared
 * buffer and starts at most one coroutine, which inserts newly arrived text every PACE_MS while
 * holding back the tail. finish cancels that loop and compares the inserted text with what
 * TextEditor reads before the cursor. It then appends, replaces or hands the final text to
 * onSalvage, and clears state through reset, ready for the next round.
 */
package com.sellatro.app.ime.panel

import android.util.Log
import com.sellatro.app.core.TextEditor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 流式识别结果的插入缓冲：
//   push(delta)   增量到达即入缓冲，按 PACE_MS 节奏分段插入，尾部暂留 HOLD_CHARS 个字符
//   finish(final) 终稿到达：屏上仍是已插文本则补尾差或整体替换，否则交 onSalvage 兜底
class StreamInserter(
    private val scope: CoroutineScope,
    private val beforeFirstInsert: () -> Unit,
    private val replace: (String, String) -> Boolean,
    private val onSalvage: (String, Boolean) -> Unit,
) {
    private var job: Job? = null
    private val received = StringBuilder()
    private var inserted = ""
    private var failed = false  // 插入失败 ⇒ 本轮停止插入，收尾时交终稿兜底
    private var readable = false  // 首段插入后能否从光标处回读到已插文本

    // 插入一段：hold=true 时尾部留 HOLD_CHARS 个字符暂不插入；不拆开代理对。
    // 返回 true 表示插入了内容且未失败。
    private fun flushOnce(hold: Boolean): Boolean {
        if (failed) return false
        val keep = if (hold) HOLD_CHARS else 0
        // E.g. received "abcdefg" and inserted "ab": target 3, so only "c" goes in now.
        var target = received.length - keep
        // Backing off one char when the cut lands after a high surrogate keeps a surrogate pair
        // from being split across two inserts.
        if (target > inserted.length && received[target - 1].isHighSurrogate()) target--
        if (target <= inserted.length) return false
        val chunk = received.substring(inserted.length, target)
        val first = inserted.isEmpty()
        if (first) beforeFirstInsert()
        if (!TextEditor.insertText(chunk)) { failed = true; return false }
        inserted += chunk
        // Checked only after the first chunk; finish uses it to tell a field that never shows its
        // text from one whose inserted text has since vanished.
        if (first) readable = TextEditor.textBeforeCursor(chunk.length).isNotEmpty()
        return true
    }

    fun push(delta: String) {
        received.append(delta)
        // The running loop picks up the appended text on its next pass, so no second coroutine is
        // started.
        if (job?.isActive == true) return
        job = scope.launch {
            // The loop stops once nothing beyond the held tail is pending or an insert fails; a
            // later push starts a new one.
            while (flushOnce(true)) delay(PACE_MS)
            job = null
        }
    }

    // 终稿到达：停止分段插入，按屏上现状决定补尾差、替换或兜底，最后清空状态。
    fun finish(final: String) {
        job?.cancel()
        job = null
        if (inserted.isNotEmpty()) {
            val onScreen = TextEditor.textBeforeCursor(inserted.length)
            // The screen still ends with the inserted text: append the missing suffix when the
            // final extends it, otherwise replace, and salvage with true if that edit fails.
            if (onScreen == inserted) {
                val spliced = if (final.startsWith(inserted)) {
                    TextEditor.insertText(final.substring(inserted.length))
                } else {
                    replace(inserted, final)
                }
                if (!spliced) onSalvage(final, true)
            } else if (onScreen.isEmpty() && readable) {
                // Text was readable after the first insert but is gone now, so the screen is left
                // alone.
                onSalvage(final, false)
            } else if (onScreen.isEmpty()) {
                // 读不到已插文本：终稿以已插为前缀则只补尾差，否则补上缓冲中未插的部分
                val tail = if (final.startsWith(inserted)) final.substring(inserted.length)
                           else received.substring(inserted.length)
                // In this branch the screen can't be read back, so it gets a blind append.
                if (!TextEditor.insertText(tail)) onSalvage(final, false)
            } else {
                // Something else sits before the cursor.
                Log.w(TAG, "光标已离开流式稿，不按最终稿改屏")
                onSalvage(final, false)
            }
        } else {
            // 尚未插入任何内容：整段直接插入
            if (!failed) beforeFirstInsert()
            // If failed is set, the failed first chunk already triggered beforeFirstInsert, so it
            // is not repeated before the final text goes in whole.
            if (!TextEditor.insertText(final)) onSalvage(final, false)
        }
        // Runs on every path, so the buffer, the inserted text and both flags start empty next
        // round.
        reset()
    }

    // 取消插入协程并清空缓冲与状态
    fun reset() {
        job?.cancel(); job = null
        received.setLength(0); inserted = ""; failed = false; readable = false
    }

    companion object {
        private const val TAG = "StreamInserter"
        const val PACE_MS = 56L      // 分段插入间隔
        const val HOLD_CHARS = 4  // 跟插时尾部暂留的字符数
    }
}
