/*
 * Serializable value with a transfer's id, source device id, filename, size, MIME type and
 * creation string.
 */
package com.sellatro.app.store

data class PendingTransfer(
    val id: String,
    val fromDeviceId: String,
    val filename: String,
    val size: Long,
    val mime: String,
    val createdAt: String,
) : java.io.Serializable
