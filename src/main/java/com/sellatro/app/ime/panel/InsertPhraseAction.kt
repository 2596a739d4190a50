/*
 * Inserts a quick phrase's text through the shared text editor, then records that text in the
 * pasted-text store.
 */
package com.sellatro.app.ime.panel

import android.content.Context
import com.sellatro.app.core.TextEditor
import com.sellatro.app.store.PastedTextStore
import com.sellatro.app.store.QuickPhrase

/** 插入这条常用语并记录。 */
class InsertPhraseAction(
    private val tapFeedback: () -> Unit,
    private val phrase: QuickPhrase,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        tapFeedback()
        TextEditor.insertText(phrase.text)
        PastedTextStore.record(ctx, phrase.text)
    }
}
