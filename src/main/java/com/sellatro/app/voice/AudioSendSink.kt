/*
 * Receives the gate's packets and finish marker, returning false on failure.
 */
package com.sellatro.app.voice

import org.json.JSONException

interface AudioSendSink {
    fun sendAudio(packet: ByteArray): Boolean
    @Throws(JSONException::class)
    fun sendFinish(): Boolean
    fun onFinishSent()
    fun onFailure(code: String)
}
