package com.sellatro.app.ui

import android.content.Context
import android.net.Uri
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord

/** Mark the record as saved, keeping the Uri only if its read permission could be persisted. */
internal fun markSavedIfPersisted(ctx: Context, record: TransferRecord, uri: Uri) {
    // If persistRead returns false, the record is still marked saved, but with an empty Uri
    // string.
    TransferHistory.markSaved(ctx, record, if (TransferHistory.persistRead(ctx, uri)) uri.toString() else "")
}
