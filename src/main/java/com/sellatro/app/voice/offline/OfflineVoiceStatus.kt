/*
 * Immutable snapshot of the offline model's download state, progress, size, enablement and last
 * error.
 */
package com.sellatro.app.voice.offline

data class OfflineVoiceStatus(
    val state: OfflineDownloadState,
    val progress: Float = 0f,
    val downloadedBytes: Long = 0,
    val enabled: Boolean = false,
    val error: String = "",
)
