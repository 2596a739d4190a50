/*
 * Immutable record of clip text, its sending device's id and creation time.
 */
package com.sellatro.app.store

data class XClip(
    val content: String,
    val fromDeviceId: String,
    val createdAtMs: Long,
)
