/*
 * Shows the latest speech-recognition hypothesis as the editor's composing text, debounced by a
 * coroutine job that each new hypothesis replaces. begin arms it, update schedules a display, and
 * drop cancels the job and clears whatever was shown. A host refusal or loss of the composing text
 * disarms it until the next begin.
 */
package com.sellatro.app.ime.panel

import android.util.Log
import com.sellatro.app.core.TextEditor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 语音识别中临时预览：用宿主的输入法组字层展示中间文字。
 *
 * 节拍由 [LivePreviewTiming] 决定。
 */
class VoiceLivePreview(private val scope: CoroutineScope) {
    private var active = false
    private var job: Job? = null
    private var pending = ""        // 最新识别假设
    private var pendingSince = 0L   // pending 自何时起一直未被展示（防饿死用）
    var shown = ""                  // 已展示
        private set

    fun begin(enabled: Boolean) { drop(); active = enabled }

    fun update(text: String) {
        if (!active) return
        if (text.isEmpty()) { drop(); return }      // 假设回空：清预览，等下一次有字
        // Returning before the cancel keeps an identical frame from restarting the wait.
        if (text == pending) return                  // 重复帧：不重排（防饿死）
        val now = System.currentTimeMillis()
        // The wait start resets only when nothing is queued unshown, so rapid changes keep the old
        // start: with "ab" pending unshown since t=0, an update at t=300 passes 300 to delayMs.
        if (pending.isEmpty() || pending == shown) pendingSince = now  // 新段落起点
        pending = text
        job?.cancel()
        job = scope.launch {
            delay(LivePreviewTiming.delayMs(now - pendingSince))
            if (!active || pending == shown) return@launch
            if (shown.isNotEmpty() && !TextEditor.hasComposing()) { // 已被宿主转正
                Log.w("VoiceLivePreview", "\u9884\u89c8\u5df2\u88ab\u5bbf\u4e3b\u8f6c\u6b63\uff0c\u672c\u53e5\u4e0d\u518d\u6302")
                active = false
                return@launch
            }
            if (TextEditor.setComposing(pending)) shown = pending else {
                Log.w("VoiceLivePreview", "\u5bbf\u4e3b\u4e0d\u652f\u6301\u7ec4\u5b57\u9884\u89c8\uff0c\u672c\u53e5\u4e0d\u518d\u6302")
                active = false
            }
        }
    }

    fun drop() {
        job?.cancel(); job = null; active = false; pending = ""
        if (shown.isNotEmpty()) { TextEditor.clearComposing(); shown = "" }
    }
}
