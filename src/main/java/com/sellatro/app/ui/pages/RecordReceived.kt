/*
 * Appends a finished receive entry to transfer history, built from the transfer's fields plus the
 * given peer and location.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.PendingTransfer
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord

internal fun recordReceived(
    context: Context,
    transfer: PendingTransfer,
    peer: String,
    location: String,
) {
    // The timestamp is taken when the entry is written.
    TransferHistory.add(
        context,
        TransferRecord(
            transfer.id, "recv", transfer.filename, transfer.size, transfer.mime,
            transfer.fromDeviceId, peer, System.currentTimeMillis(), "done", location,
        ),
    )
}
