package com.sellatro.app.voice

/**
 * Microphone that AudioCapturer starts, reads from, stops and closes.
 */
interface CaptureDevice {
    fun start()
    fun recording(): Boolean
    fun read(buffer: ByteArray): Int
    fun stop()
    fun close()
}
