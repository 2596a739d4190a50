/*
 * Opens named assets as streams and may throw IOException.
 */
package com.sellatro.app.ime.panel

import java.io.IOException
import java.io.InputStream

fun interface AssetSource { @Throws(IOException::class) fun open(name: String): InputStream }
