/*
 * Deletes all stored transfer records on the IO dispatcher, then refreshes the page state from
 * storage.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 清空全部记录（IO 线程）后重新加载列表。
internal suspend fun clearAndReloadHistory(
    ctx: Context,
    scope: CoroutineScope,
    records: MutableState<List<TransferRecord>>,
    loaded: MutableState<Boolean>,
) {
    // Suspends until the clear finishes, so the reload below cannot read the old records.
    withContext(Dispatchers.IO) { TransferHistory.clear(ctx) }
    reloadHistory(scope, ctx, records, loaded)
}
