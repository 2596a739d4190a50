/*
 * Value pairing a content Uri with a file's name, size and MIME type.
 */
package com.sellatro.app.store

import android.net.Uri

data class PickedFile(
    val uri: Uri,
    val name: String,
    val size: Long,
    val mime: String,
)
