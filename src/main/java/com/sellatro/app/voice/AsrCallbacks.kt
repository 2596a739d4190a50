/*
 * Receives recognition progress; only onStarted has a default empty body.
 */
package com.sellatro.app.voice

interface AsrCallbacks {
    fun onStarted() {}
    fun onPartial(r: AsrResult)
    fun onFinal(r: AsrResult)
    fun onError(code: String, msg: String)
}
