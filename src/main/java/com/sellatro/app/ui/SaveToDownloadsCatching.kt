package com.sellatro.app.ui

import android.content.Context
import android.net.Uri
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.TransferRecord
import java.io.File

/** Copy a stashed file into the public Downloads collection; returns the saved Uri. */
internal fun saveToDownloadsCatching(ctx: Context, file: File, record: TransferRecord): Result<Uri> {
    // Exceptions from the copy come back as a failed Result instead of being thrown.
    return runCatching {
        FileTransfer.saveToDownloads(ctx, file, record.name, record.mime)
    }
}
