/*
 * Passes one streamed text delta to the controller, but only while the controller's session id
 * still equals sid.
 */
package com.sellatro.app.voice

internal class StreamDeltaForwarder(
    private val sid: Int,
    private val controller: VoiceController,
    private val delta: String,
) {
    operator fun invoke() {
        // A delta captured under an earlier session is dropped here, never shown in the current
        // one.
        if (sid != controller.sessionId) return; controller.onStreamDelta(delta)
    }
}
