/*
 * Downloads a pending transfer into a local file, publishing whole-percent progress to a Compose
 * state, then optionally stores the file in the gallery; exceptions from either step come back as
 * a failed Result.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.MediaKind
import com.sellatro.app.store.PendingTransfer
import com.sellatro.app.store.TransferHandle
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 先下载到 [file]，下载完成后置位 [downloaded]；galleryOnQ 时再写入相册。
 */
internal suspend fun downloadAndSave(
    context: Context,
    transfer: PendingTransfer,
    file: File,
    handle: TransferHandle,
    downloaded: Ref.BooleanRef,
    galleryOnQ: Boolean,
    galleryKind: MediaKind,
    total: Long,
    scope: CoroutineScope,
    busyPct: MutableState<Int>,
): Result<Uri?> {
    return runCatching {
        var lastPct = -1
        FileTransfer.download(context, transfer, file, handle) { rx ->
            val pct = (rx * 100 / total).toInt()
            // Progress is truncated to whole percent (512 of 2048 bytes gives 25), and a UI update
            // is launched only when that number changes.
            if (pct != lastPct) {
                lastPct = pct
                scope.launch { busyPct.value = pct }
            }
        }
        // Set only after the download returns normally, so a failed Result with this flag true
        // means the gallery step failed.
        downloaded.element = true
        if (galleryOnQ) {
            FileTransfer.saveToGallery(context, file, transfer.filename, transfer.mime, galleryKind)
        } else {
            null
        }
    }
}
