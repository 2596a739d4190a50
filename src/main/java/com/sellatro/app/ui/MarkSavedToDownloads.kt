package com.sellatro.app.ui

import android.content.Context
import android.net.Uri
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord

/** Remember that this record was downloaded to a public Downloads Uri. */
internal fun markSavedToDownloads(ctx: Context, record: TransferRecord, uri: Uri) {
    // Unlike the SAF path, the Uri is stored without persisting a read permission.
    TransferHistory.markSaved(ctx, record, uri.toString())
}
