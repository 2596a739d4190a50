/*
 * Stores an already downloaded file in the gallery without downloading it first, returning any
 * exception as a failed Result.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import android.net.Uri
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.MediaKind
import com.sellatro.app.store.PendingTransfer
import java.io.File

internal suspend fun saveToGalleryResult(
    context: Context,
    file: File,
    transfer: PendingTransfer,
    galleryKind: MediaKind,
): Result<Uri?> {
    return runCatching {
        FileTransfer.saveToGallery(context, file, transfer.filename, transfer.mime, galleryKind)
    }
}
