/*
 * Stops capture after a microphone failure and fails the current session, ignoring calls that
 * carry a stale session id.
 */
package com.sellatro.app.voice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal suspend fun VoiceController.abortOnMicFailure(
    scope: CoroutineScope,
    sid: Int,
    code: String,
) {
    if (sid != sessionId) return
    capturer.requestStop()
    if (state == VState.RECORDING) {
        setState(VState.THINKING)
        finishFailedSession(sid, code, "麦克风采集已中断")
    } else if (state == VState.THINKING) {
        finishFailedSession(sid, code, "麦克风采集已中断")
    } else {
        // Neither recording nor thinking, so cancel the whole scope and then report the error
        // code.
        scope.cancel()
        onError(code, "麦克风不可用")
    }
}
