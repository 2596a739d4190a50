/*
 * Stashes a session's captured audio for later rescue and returns whether it was kept. A sealed
 * recovery file is preferred over in-memory frames.
 */
package com.sellatro.app.voice

internal fun VoiceController.stashForLateRecovery(
    sid: Int,
    buffer: PcmRecoveryBuffer?,
    audioBytes: Long,
    key: String,
    frames: List<ByteArray>,
): Boolean {
    var saved = false
    return try {
        // Stale or cancelled sessions save nothing, but finally still deletes the buffer.
        if (sid != sessionId || sessionCancelled) return false
        val recoveryFile = buffer?.seal()
        saved =
            if (recoveryFile != null) {
                // The byte count becomes milliseconds, and the lambda lets the store check that
                // the session stays current.
                PendingRescueStore.saveFile(
                    appCtx,
                    recoveryFile,
                    (audioBytes / RescueLogic.BYTES_PER_MS).toInt(),
                    key,
                ) { sid == sessionId && !sessionCancelled }
            } else if (frames.isNotEmpty()) {
                PendingRescueStore.save(
                    appCtx,
                    frames,
                    (audioBytes / RescueLogic.BYTES_PER_MS).toInt(),
                    key,
                ) { sid == sessionId && !sessionCancelled }
            } else {
                false
            }
        // If the session changed or was cancelled during the save, its stash is cleared.
        if (sid != sessionId || sessionCancelled) {
            PendingRescueStore.clearIfSession(appCtx, key)
            false
        } else {
            saved
        }
    } finally {
        buffer?.delete()
    }
}
