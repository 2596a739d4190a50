/*
 * Binds a transfer, its temp file and peer so one suspend call passes them to
 * TransferHistory.stashUnsaved.
 */
package com.sellatro.app.ui.pages

import android.content.Context

import com.sellatro.app.store.PendingTransfer
import com.sellatro.app.store.TransferHistory

import java.io.File

class StashUnsavedAction(
    private val context: Context,
    private val transfer: PendingTransfer,
    private val tmp: File,
    private val peer: String,
) {
    /**
     * Returns that call's Boolean unchanged.
     */
    suspend operator fun invoke(): Boolean =
        TransferHistory.stashUnsaved(context, transfer, tmp, peer)
}
