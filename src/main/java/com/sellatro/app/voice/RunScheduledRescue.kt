/*
 * Runs a scheduled rescue by delegating straight to attemptRescue.
 */
package com.sellatro.app.voice

internal fun VoiceController.runScheduledRescue() {
    attemptRescue()
}
