package com.sellatro.app.ui.pages

import com.sellatro.app.store.MediaKind
import com.sellatro.app.store.PendingTransfer
import java.io.File

/**
 * A pending transfer, its temporary file and media kind, held while gallery
 * permission is awaited; kept across a recreated activity.
 */
internal data class AwaitingGalleryPermission(
    val t: PendingTransfer,
    val tmp: File,
    val kind: MediaKind,
) : java.io.Serializable
