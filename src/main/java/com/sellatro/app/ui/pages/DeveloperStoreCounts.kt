/*
 * Counts stored dictation records, dictionary entries and quick phrases, and returns them in that
 * order as a Triple.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.DictationRecordStore
import com.sellatro.app.store.DictionaryStore
import com.sellatro.app.store.QuickPhraseStore

suspend fun loadStoreCounts(ctx: Context): Triple<Int, Int, Int> {
    val histCount = DictationRecordStore.all(ctx).size
    val dictData = DictionaryStore.load(ctx)
    // Words and rules both count as dictionary entries, so 10 words and 3 rules give 13.
    val dictCount = dictData.words.size + dictData.rules.size
    val phraseCount = QuickPhraseStore.load(ctx).size
    return Triple(histCount, dictCount, phraseCount)
}
