/*
 * Returns saved rescue PCM only when PendingRescueStore reports a fresh recording, otherwise null.
 */
package com.sellatro.app.voice

/** 读本地救援音频。无可恢复的新鲜录音则返回 null。 */
suspend fun VoiceController.loadPendingRescuePcm(): ByteArray? {
    if (!PendingRescueStore.hasFresh(appCtx)) return null
    return PendingRescueStore.load(appCtx)
}
