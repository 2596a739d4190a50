/*
 * Fixed record of a saved file: id, name, MIME type and content Uri.
 */
package com.sellatro.app.ui.pages

import android.net.Uri

data class SavedFile(val id: String, val name: String, val mime: String, val uri: Uri)
