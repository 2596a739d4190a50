/*
 * Sends PCM bytes to the offline recognizer and waits on get() for the recognized text.
 */
package com.sellatro.app.voice

internal suspend fun VoiceController.recognizeFailedSessionPcm(pcm: ByteArray): String? =
  offlineRecognizer.recognize(pcm).get()
