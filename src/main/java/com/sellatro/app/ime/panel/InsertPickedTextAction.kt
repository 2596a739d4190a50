/*
 * Unlike the other insert actions, this one takes its text as a call argument, so one instance can
 * insert and record any piece of text.
 */
package com.sellatro.app.ime.panel

import android.content.Context
import com.sellatro.app.core.TextEditor
import com.sellatro.app.store.PastedTextStore

/** 插入给定的一段文本并记录。 */
class InsertPickedTextAction(
    private val tapFeedback: () -> Unit,
    private val ctx: Context,
) : (String) -> Unit {
    override fun invoke(text: String) {
        tapFeedback()
        TextEditor.insertText(text)
        PastedTextStore.record(ctx, text)
    }
}
