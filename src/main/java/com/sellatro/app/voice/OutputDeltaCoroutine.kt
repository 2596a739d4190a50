package com.sellatro.app.voice

internal class OutputDeltaCoroutine(
    private val sid: Int,
    private val controller: com.sellatro.app.voice.VoiceController,
    private val d: String,
) {
    /**
     * Only sessionId is checked here, not the connection id.
     */
    operator fun invoke() {
        if (sid != controller.sessionId) return; controller.onStreamDelta(d)
    }
}
