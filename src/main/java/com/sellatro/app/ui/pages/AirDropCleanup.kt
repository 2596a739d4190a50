/*
 * Delegates cleanup of stored transfer history to TransferHistory.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.store.TransferHistory

private suspend fun cleanupTransferHistory(context: android.content.Context) {
    TransferHistory.cleanup(context)
}
