package com.sellatro.app.voice

/** 語音管線的公開狀態。 */
enum class VState { IDLE, RECORDING, THINKING }
