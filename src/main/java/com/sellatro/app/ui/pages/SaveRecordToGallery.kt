/*
 * Copies a record's stashed file into the gallery and returns the new URI.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import android.net.Uri
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.MediaKind
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord

// 保存到相册：取出记录的暂存文件，交给 FileTransfer.saveToGallery，结果包装为 Result
internal fun saveRecordToGallery(context: Context, r: TransferRecord, kind: MediaKind): Result<Uri> = runCatching {
    // If no stash file exists, the !! throws, and runCatching turns that into a failed Result
    // instead of a crash.
    val f = TransferHistory.stashFile(context, r)!!
    FileTransfer.saveToGallery(context, f, r.name, r.mime, kind)
}
