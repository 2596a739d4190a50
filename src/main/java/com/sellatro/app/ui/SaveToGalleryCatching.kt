package com.sellatro.app.ui

import android.content.Context
import android.net.Uri
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.MediaKind
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord

/** Copy a stashed file into the public MediaStore collection; returns the saved Uri. */
internal fun saveToGalleryCatching(ctx: Context, record: TransferRecord, kind: MediaKind): Result<Uri> {
    return runCatching {
        // A missing stash file makes !! throw, and runCatching turns that into a failed Result.
        val src = TransferHistory.stashFile(ctx, record)!!
        FileTransfer.saveToGallery(ctx, src, record.name, record.mime, kind)
    }
}
