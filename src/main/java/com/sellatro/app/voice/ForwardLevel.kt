/*
 * Passes an audio level on only for the current session.
 */
package com.sellatro.app.voice

internal fun VoiceController.forwardLevel(
    sid: Int,
    level: Float,
) {
    if (sid == sessionId) onLevel(level)
}
