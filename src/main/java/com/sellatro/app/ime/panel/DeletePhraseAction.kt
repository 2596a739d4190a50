/*
 * Deletes one quick phrase by its id, reloads the shown list from storage, and closes any open
 * rows.
 */
package com.sellatro.app.ime.panel

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.QuickPhrase
import com.sellatro.app.store.QuickPhraseStore

/** 删除这条常用语。 */
class DeletePhraseAction(
    private val tapFeedback: () -> Unit,
    private val ctx: Context,
    private val phrase: QuickPhrase,
    private val phrases: MutableState<List<QuickPhrase>>,
    private val openRow: MutableState<String>,
    private val pickingRow: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        tapFeedback()
        QuickPhraseStore.remove(ctx, phrase.id)
        // Reloading after the removal, rather than editing the list in place, keeps the shown list
        // equal to what the store holds.
        phrases.value = QuickPhraseStore.load(ctx)
        collapseAll(openRow, pickingRow)
    }
}
