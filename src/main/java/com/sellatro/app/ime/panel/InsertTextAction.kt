/*
 * Inserts a clipboard entry's fixed text through the text editor, then records it in the
 * pasted-text store.
 */
package com.sellatro.app.ime.panel

import android.content.Context
import com.sellatro.app.core.TextEditor
import com.sellatro.app.store.PastedTextStore

/** 插入这条剪贴文本并记录。 */
class InsertTextAction(
    private val tapFeedback: () -> Unit,
    private val text: String,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        tapFeedback()
        TextEditor.insertText(text)
        PastedTextStore.record(ctx, text)
    }
}
