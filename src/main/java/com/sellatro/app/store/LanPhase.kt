package com.sellatro.app.store

/** 局域网传输的进行态。 */
enum class LanPhase { FINDING, WAITING, SENDING, RECONNECTING }
