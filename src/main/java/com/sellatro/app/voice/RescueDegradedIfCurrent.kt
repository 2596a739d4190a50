/*
 * Reports degraded rescue once, while the flag stays set, for the current session.
 */
package com.sellatro.app.voice

internal fun VoiceController.rescueDegradedIfCurrent(sid: Int) {
    if (sid == sessionId && !rescueDegraded) {
        rescueDegraded = true
        onRescueDegraded()
    }
}
