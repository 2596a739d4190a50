/*
 * Finishes a save-as flow by writing the record off the main thread. It then hands either the
 * stored location or the error to the history callbacks.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 另存到：在 IO 线程写入文档；成功后记下保存位置（能持久读取时为 uri，否则为空），失败则报错。
internal suspend fun createDocSave(ctx: Context, r: TransferRecord, uri: Uri,
                                     scope: CoroutineScope, busyId: MutableState<String?>,
                                     records: MutableState<List<TransferRecord>>,
                                     loaded: MutableState<Boolean>) {
    // The result is inspected on the caller's context, so the callbacks after this run off the IO
    // dispatcher.
    val res = withContext(Dispatchers.IO) { writeDocument(ctx, r, uri) }
    if (res.isSuccess) {
        // When persistRead returns false, an empty string is passed on as the location instead of
        // the URI.
        val persistedUri = if (TransferHistory.persistRead(ctx, uri)) uri.toString() else ""
        airDropHistorySaved(scope, ctx, busyId, records, loaded, r, persistedUri)
    }
    // A failed Result always carries an exception and a successful one never does, so exactly one
    // of the two callbacks runs.
    res.exceptionOrNull()?.let { airDropHistorySaveFailed(ctx, busyId, it) }
}
