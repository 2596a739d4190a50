package com.sellatro.app.voice

/** 把救援音频交给单发识别重跑一遍。 */
suspend fun VoiceController.recognizeRescueAudio(token: String, pcm: ByteArray): OneshotAsrClient.Result =
    OneshotAsrClient.recognize(token, pcm)
