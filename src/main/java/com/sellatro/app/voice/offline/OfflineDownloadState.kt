/*
 * Lifecycle states for the offline model download.
 */
package com.sellatro.app.voice.offline

enum class OfflineDownloadState { ABSENT, DOWNLOADING, PAUSED, READY, FAILED, DELETING }
