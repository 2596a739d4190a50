/*
 * Checks whether a content URI can still be read, and closes the descriptor at once so the check
 * leaves no file open.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import android.net.Uri

// 以只读方式打开一次 uri：能打开即返回 true，打不开或出错返回 false
internal fun canOpenUri(context: Context, uri: Uri): Boolean = runCatching {
    context.contentResolver.openFileDescriptor(uri, "r")?.use { true } ?: false
}.getOrDefault(false)
