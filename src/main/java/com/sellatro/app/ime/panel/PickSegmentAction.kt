/*
 * Toggles segment picking for one clipboard entry, or shows a toast when its text yields no
 * segments.
 */
package com.sellatro.app.ime.panel

import androidx.compose.runtime.MutableState
import com.sellatro.app.store.ClipboardHistoryStore

/** 选词：这条能拆出分段时展开/收起选词，否则提示。 */
class PickSegmentAction(
    private val tapFeedback: () -> Unit,
    private val text: String,
    private val key: String,
    private val toast: MutableState<String>,
    private val lastToast: MutableState<String>,
    private val toastRevision: MutableState<Int>,
    private val pickingRow: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        tapFeedback()
        val segs = ClipboardHistoryStore.segments(text)
        if (segs.isEmpty()) showToast(toast, lastToast, toastRevision, "这条没什么可选的")
        else pickingRow.value = if (pickingRow.value == key) "" else key
    }
}
