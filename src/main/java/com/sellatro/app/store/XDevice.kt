/*
 * Immutable record of a device's id, platform, name and online state.
 */
package com.sellatro.app.store

data class XDevice(
    val deviceId: String,
    val platform: String,
    val name: String,
    val online: Boolean,
)
