package com.sellatro.app.ui.pages

import android.content.Context
import android.net.Uri

import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.PickedFile

/** Inspects each picked Uri with FileTransfer.inspect. */
internal fun pickedFiles(uris: List<Uri>, ctx: Context): List<PickedFile> =
    uris.map { FileTransfer.inspect(ctx, it) }
