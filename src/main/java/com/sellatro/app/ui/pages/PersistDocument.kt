/*
 * Copies a downloaded file to a chosen document Uri, then either finishes the transfer with a
 * read-grant string or marks it unsaved with an error message.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.PendingTransfer
import com.sellatro.app.store.TransferHistory
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun persistDocument(
    context: Context,
    file: File,
    uri: Uri,
    transfer: PendingTransfer,
    list: SnapshotStateList<SavedFile>,
    scope: CoroutineScope,
    downloading: MutableState<List<PendingTransfer>>,
) {
    // Only the copy runs on the IO dispatcher, and runCatching turns its exceptions into the
    // failure branch; both branches run back in the caller's context.
    runCatching { withContext(Dispatchers.IO) { FileTransfer.copyTo(context, file, uri) } }
        .onSuccess {
            // A read permission is requested only after a successful copy; if persistRead returns
            // false, an empty string is passed instead of the Uri.
            val grant = if (TransferHistory.persistRead(context, uri)) uri.toString() else ""
            finish(
                list, context, scope, downloading, transfer, file,
                uri, grant,
            )
        }
        .onFailure { unsaved(context, scope, downloading, transfer, file, FileTransfer.errorText(it, "保存失败")) }
}
