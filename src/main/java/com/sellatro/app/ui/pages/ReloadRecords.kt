/*
 * Returns all transfer history records, always calling cleanup on the same context first.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord

internal fun reloadRecords(ctx: Context): List<TransferRecord> {
    TransferHistory.cleanup(ctx)
    return TransferHistory.all(ctx)
}
