/*
 * Wraps deletion of one pending transfer, found by its id, as a suspending callable object bound
 * to an Android context.
 */
package com.sellatro.app.ui.pages

import android.content.Context

import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.PendingTransfer

class DeleteTransferAction(private val context: Context, private val transfer: PendingTransfer) {
    // Deletion failures are deliberately ignored.
    suspend operator fun invoke() { runCatching { FileTransfer.delete(context, transfer.id) } }
}
