/*
 * Renders the dictionary filter segments inside a lazy list item, reading and writing a shared
 * DictFilter state.
 */
package com.sellatro.app.ui.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * DictionaryTabFilterItem 思路：
 *   filter 胶囊。
 *
 * 输出：@Composable LazyItemScope.FilterSegments
 */
internal class DictionaryTabFilterItem(
    private val filterState: MutableState<DictFilter>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val filter = filterState.value
        // The callback stores the picked filter, so every reader of filterState recomposes with
        // it.
        FilterSegments(filter) { filterState.value = it }
    }
}
