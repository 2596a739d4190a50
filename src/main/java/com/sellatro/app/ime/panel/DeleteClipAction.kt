/*
 * Deletes one clipboard-history entry by its list position, saves the shortened list to storage,
 * then closes any open rows.
 */
package com.sellatro.app.ime.panel

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.ClipboardHistoryStore

/** 删除这条剪贴记录。 */
class DeleteClipAction(
    private val tapFeedback: () -> Unit,
    private val idx: Int,
    private val ctx: Context,
    private val clips: MutableState<List<String>>,
    private val openRow: MutableState<String>,
    private val pickingRow: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        tapFeedback()
        // The state is updated first and that same new list is then saved, so the screen and
        // storage hold the same list.
        clips.value = ClipboardHistoryStore.removeAt(clips.value, idx)
        ClipboardHistoryStore.save(ctx, clips.value)
        collapseAll(openRow, pickingRow)
    }
}
