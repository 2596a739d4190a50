/*
 * Signals microphone readiness only when the session id is current.
 */
package com.sellatro.app.voice

internal fun VoiceController.notifyMicReady(sid: Int) {
    if (sid == sessionId) onMicReady(true)
}
