package com.sellatro.app.ui

import android.content.Context
import android.net.Uri
import com.sellatro.app.store.FileTransfer
import java.io.File

/** Copy the stashed file's bytes into a SAF-picked Uri. */
internal fun copyFileToUri(ctx: Context, src: File, uri: Uri) {
    // Exceptions are not caught here; downloadToSaf catches them and then leaves the record
    // unmarked.
    FileTransfer.copyTo(ctx, src, uri)
}
