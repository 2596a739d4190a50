/*
 * Deletes one dictionary entry from DictionaryStore according to its kind, then reloads the shared
 * dictionary state; each instance is a plain zero-argument callback.
 */
package com.sellatro.app.ui.tabs

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.DictData
import com.sellatro.app.store.DictionaryStore

/**
 * 单项删除回调。
 */
internal class DictItemDeleteAction(
    private val item: DictItem,
    private val context: Context,
    private val data: MutableState<DictData>,
) : () -> Unit {
    override fun invoke() {
        // Words are removed by their text, rules by their source form only, and names by the
        // contact name; the reload below runs after whichever branch matched.
        when (item) {
            is DictItem.Word -> DictionaryStore.removeWord(context, item.word)
            is DictItem.Rule -> DictionaryStore.removeRule(context, item.from)
            is DictItem.Name -> DictionaryStore.removeContact(context, item.name)
        }
        reloadDictionary(context, data)
    }
}
