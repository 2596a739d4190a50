/*
 * Thin wrapper that stores a record's saved location in the transfer history.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord

internal fun markRecordSaved(context: Context, r: TransferRecord, location: String) {
    TransferHistory.markSaved(context, r, location)
}
