/*
 * Finishes recording only when the session is current and still recording.
 */
package com.sellatro.app.voice

internal fun VoiceController.finishIfRecording(sid: Int) {
    if (sid == sessionId && state == VState.RECORDING) finishRecording()
}
