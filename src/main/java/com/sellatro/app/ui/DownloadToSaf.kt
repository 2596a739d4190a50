package com.sellatro.app.ui

import android.content.Context
import android.net.Uri
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copy the stashed file into a SAF-picked Uri and mark the record saved once the copy succeeded. */
internal suspend fun downloadToSaf(ctx: Context, r: TransferRecord, uri: Uri) {
    // Without a stashed file there is nothing to copy, so nothing is marked.
    val src = TransferHistory.stashFile(ctx, r) ?: return
    // A failed copy is swallowed and leaves the record unmarked.
    runCatching {
        withContext(Dispatchers.IO) { copyFileToUri(ctx, src, uri) }
    }.onSuccess {
        withContext(Dispatchers.IO) { markSavedIfPersisted(ctx, r, uri) }
    }
}
