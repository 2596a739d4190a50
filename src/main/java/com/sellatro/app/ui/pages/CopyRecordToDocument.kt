/*
 * Copies a record's stashed file to a user-chosen document Uri, keeps the stashed copy, and
 * returns success or failure as a Result.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import android.net.Uri
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord
import kotlinx.coroutines.CoroutineScope

// 把历史记录里的文件拷到用户在"另存"里挑的位置（只复制，不删历史里那份）。
internal suspend fun CoroutineScope.copyRecordToDocument(
    ctx: Context,
    record: TransferRecord,
    uri: Uri,
): Result<Unit> = runCatching {
    // A null stash file throws here, and runCatching turns that into a failed Result.
    val src = TransferHistory.stashFile(ctx, record)!!
    FileTransfer.copyTo(ctx, src, uri)
}
