/*
 * Discards stored rescue audio via PendingRescueStore, tagging the clear "recovered".
 */
package com.sellatro.app.voice

/** 清掉已恢复的救援音频。 */
suspend fun VoiceController.clearPendingRescue() {
    PendingRescueStore.clear(appCtx, "recovered")
}
