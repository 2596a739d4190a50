package com.sellatro.app.ui

import android.content.Context
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord

/** The currently stored record for [record] (the one received from the peer), if any. */
internal fun findReceivedRecord(ctx: Context, record: TransferRecord): TransferRecord? {
    // Both id and direction must match, so a sent record with the same id is skipped.
    return TransferHistory.all(ctx).firstOrNull { it.id == record.id && it.direction == "recv" }
}
