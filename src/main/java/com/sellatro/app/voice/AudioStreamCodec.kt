package com.sellatro.app.voice

/**
 * Stateful encoder: encodes PCM into packets, then flushes the rest.
 */
interface AudioStreamCodec {
    fun encode(pcm: ByteArray): List<ByteArray>
    fun flush(): List<ByteArray>
    fun end()
    fun isActive(): Boolean
}
