/*
 * Expands or collapses a quick phrase's actions, using the phrase id as the row key. Picking is
 * always cleared, and tapping the open phrase again sets openRow to empty.
 */
package com.sellatro.app.ime.panel

import androidx.compose.runtime.MutableState
import com.sellatro.app.store.QuickPhrase

/** 常用项：只展开/收起它的操作（同时只开一个）。 */
class TogglePhraseRowAction(
    private val tapFeedback: () -> Unit,
    private val phrase: QuickPhrase,
    private val pickingRow: MutableState<String>,
    private val openRow: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        tapFeedback()
        pickingRow.value = ""
        openRow.value = if (openRow.value == phrase.id) "" else phrase.id
    }
}
