@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.sellatro.app.store.HotwordHistoryStore

// Shows at most the first 12 added words of a version.
@Composable
private fun FlowRowScope.VersionAddedChips(entry: HotwordHistoryStore.HistoryItem) {
    // take keeps the whole list when it holds fewer than twelve words.
    entry.added.take(12).forEach { w ->
        HotwordWordChip(word = w.word)
    }
}
