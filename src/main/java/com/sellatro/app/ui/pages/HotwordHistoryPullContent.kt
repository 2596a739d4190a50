/*
 * Builds the scrollable version-history list: an overview card first, then a retry button when
 * `error` is set, an empty-state message for a loaded but empty list, and one section per history
 * item. Retrying only increments the caller-supplied `retryKey` counter.
 */
package com.sellatro.app.ui.pages

import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedButton
import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import com.sellatro.app.store.HotwordHistoryStore
import com.sellatro.app.ui.theme.DSSpace

@Composable
private fun BoxScope.HistoryPullContent(
    ctx: Context,
    items: List<HotwordHistoryStore.HistoryItem>?,
    error: Boolean,
    retryKey: MutableIntState,
    onOpenAll: (Int) -> Unit,
) {
    LazyColumn(
        contentPadding = PaddingValues(bottom = DSSpace.section),
    ) {
        item { OverviewCard(ctx) }
        if (error) item { OutlinedButton(onClick = { retryKey.intValue++ }, Modifier.padding(horizontal = DSSpace.lg)) { Text("重试") } }
        // A null list shows no empty state; only a non-null empty list does.
        if (items != null && items.isEmpty()) item { EmptyState("尚无版本更新记录。") }

        // Null falls back to an empty list, so no sections are added.
        val safeItems = items ?: emptyList()
        // Each section's "open all" callback passes that item's version number.
        items(safeItems.size) { i ->
            VersionSection(safeItems[i], onOpenAll = { onOpenAll(safeItems[i].version) })
        }
    }
}
