package com.sellatro.app.voice

/**
 * Exception whose code AudioCapturer passes unchanged to onError.
 */
class CaptureDeviceFailure(val code: String) : Exception(code)
