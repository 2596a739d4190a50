/*
 * Derives this device's identity from ANDROID_ID. init reads the ID once and normalizes it, value
 * exposes it, and code hashes it into a short label.
 */
package com.sellatro.app.store

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

/**
 * 设备身份：基于 ANDROID_ID；[code] 为其 SHA-256 十六进制串的末 8 位（大写）。
 */
object DeviceFingerprint {
    @Volatile private var raw: String? = null
    const val PLATFORM = "android"

    fun init(ctx: Context) { raw = normalize(runCatching { Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull()) }
    fun value(): String? = raw

    /**
     * Returns an empty string until init has stored a non-blank ID.
     */
    fun code(): String = raw?.let { codeOf(it) } ?: ""

    internal fun normalize(v: String?): String? = v?.trim()?.takeIf { it.isNotEmpty() }
    /**
     * SHA-256 gives 32 bytes, which format as 64 hex characters. Only the last 8 are kept, then
     * uppercased.
     */
    internal fun codeOf(raw: String): String =
        MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.takeLast(8).uppercase()
}
