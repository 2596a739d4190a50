/*
 * Uploads one file via FileTransfer.upload, and runCatching turns any thrown exception into a
 * failed Result. Progress is written back only when the whole percent changes, as in the resumable
 * sender.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.PickedFile
import com.sellatro.app.store.TransferHandle
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 单文件上传：异常包进 [Result]，进度回写到 items[idx]。 */
internal fun sendResult(
    ctx: Context, file: PickedFile, to: String, handle: TransferHandle,
    total: Long, lastPct: Ref.IntRef, scope: CoroutineScope,
    idx: Int, items: SnapshotStateList<SendItem>
): Result<String> = runCatching {
    // The String that upload returns becomes the success value.
    FileTransfer.upload(
        ctx, file, to, handle,
        onProgress = { sent ->
            val pct = (sent * 100 / total).toInt()
            if (pct != lastPct.element) {
                // Set before launching, so later callbacks with the same percent are skipped at
                // once.
                lastPct.element = pct
                scope.launch { updateItem(items, idx) { it.copy(percent = pct) } }
            }
        },
    )
}
