/*
 * Saves a clipboard entry's text as a quick phrase through pasteAsPhrase, which receives the
 * phrase list and toast states, and then closes the open and picking rows.
 */
package com.sellatro.app.ime.panel

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.QuickPhrase

/** 把这条存为常用语。 */
class SaveAsPhraseAction(
    private val tapFeedback: () -> Unit,
    private val text: String,
    private val ctx: Context,
    private val phrases: MutableState<List<QuickPhrase>>,
    private val toast: MutableState<String>,
    private val lastToast: MutableState<String>,
    private val toastRevision: MutableState<Int>,
    private val openRow: MutableState<String>,
    private val pickingRow: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        tapFeedback()
        pasteAsPhrase(ctx, phrases, toast, lastToast, toastRevision, text)
        // Collapsing comes last, after the save call has returned.
        collapseAll(openRow, pickingRow)
    }
}
