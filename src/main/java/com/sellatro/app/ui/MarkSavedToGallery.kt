package com.sellatro.app.ui

import android.content.Context
import android.net.Uri
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord

/** Remember that this record was exported to a public MediaStore Uri. */
internal fun markSavedToGallery(ctx: Context, record: TransferRecord, uri: Uri) {
    // The Uri is stored as given, with no persistRead check.
    TransferHistory.markSaved(ctx, record, uri.toString())
}
