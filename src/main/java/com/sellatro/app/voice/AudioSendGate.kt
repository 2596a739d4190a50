/*
 * Buffers captured PCM until ready() decides whether to send raw PCM or packets from the installed
 * codec, then forwards the audio to the sink. finish() sends the end marker once, after the codec
 * has been flushed. Every public method is synchronized on the gate. The first failure closes the
 * gate and reports one code through sink.onFailure, and after that every call is ignored.
 */
package com.sellatro.app.voice

import java.util.ArrayDeque

class AudioSendGate(
    private val sink: AudioSendSink,
    private val maxPendingBytes: Int = 4 * 1024 * 1024
) {
    private val pending = ArrayDeque<ByteArray>()
    private var ready = false
    private var opus = false
    private var codec: AudioStreamCodec? = null
    private var finishRequested = false
    private var finishSent = false
    private var closed = false
    var pendingBytes = 0
        private set
    var capturedBytes = 0L
        private set
    var acceptedBytes = 0L
        private set
    var acceptedPackets = 0L
        private set

    /**
     * A codec installed after close is ended right away.
     */
    @Synchronized fun installCodec(value: AudioStreamCodec) {
        if (closed) value.end() else codec = value
    }

    @Synchronized fun ready(useOpus: Boolean) {
        if (closed || ready) return
        opus = useOpus
        // If the codec is missing or inactive, ready fails with CODEC_FAILED before `ready` is
        // set.
        if (opus && codec?.isActive() != true) return fail("CODEC_FAILED")
        if (!opus) releaseCodec()
        ready = true
        // The backlog is sent in arrival order, and sending stops if a failure closes the gate.
        while (pending.isNotEmpty() && !closed) {
            val pcm = pending.removeFirst()
            pendingBytes -= pcm.size
            sendPcm(pcm)
        }
        // A finish requested before ready is sent after the backlog.
        if (finishRequested && !closed) sendFinish()
    }

    @Synchronized fun sendAudio(pcm: ByteArray) {
        if (closed || finishRequested || pcm.isEmpty()) return
        capturedBytes += pcm.size
        if (!ready) {
            // The check subtracts so it cannot overflow. With 4194000 bytes pending, 4194304 -
            // 4194000 = 304, so a 400-byte chunk fails.
            if (pcm.size > maxPendingBytes - pendingBytes) return fail("AUDIO_BUFFER_OVERFLOW")
            // The chunk is copied because the caller may reuse its buffer.
            pending.addLast(pcm.copyOf())
            pendingBytes += pcm.size
        } else sendPcm(pcm)
    }

    @Synchronized fun finish() {
        if (closed || finishRequested) return
        finishRequested = true
        if (ready) sendFinish()
    }

    @Synchronized fun close() {
        if (closed) return
        closed = true
        pending.clear()
        pendingBytes = 0
        releaseCodec()
    }

    private fun sendPcm(pcm: ByteArray) {
        if (!opus) {
            sendPacket(pcm)
            return
        }
        val enc = codec
        if (enc?.isActive() != true) return fail("CODEC_FAILED")
        val packets = runCatching { enc.encode(pcm) }.getOrElse { return fail("CODEC_FAILED") }
        if (!enc.isActive()) return fail("CODEC_FAILED")
        // Sending stops at the first packet the sink rejects.
        packets.forEach { if (!sendPacket(it)) return }
    }

    private fun sendPacket(packet: ByteArray): Boolean {
        if (closed) return false
        if (!runCatching { sink.sendAudio(packet) }.getOrDefault(false)) {
            fail("AUDIO_SEND_FAILED")
            return false
        }
        acceptedPackets++
        acceptedBytes += packet.size
        return true
    }

    private fun sendFinish() {
        if (finishSent || closed) return
        if (opus) {
            val enc = codec
            if (enc?.isActive() != true) return fail("CODEC_FAILED")
            val packets = runCatching { enc.flush() }.getOrElse { return fail("CODEC_FAILED") }
            if (!enc.isActive()) return fail("CODEC_FAILED")
            packets.forEach { if (!sendPacket(it)) return }
        }
        // The codec is released before the finish marker is sent, in PCM mode too.
        releaseCodec()
        // A JSONException or a false result both become FINISH_SEND_FAILED.
        if (!runCatching { sink.sendFinish() }.getOrDefault(false)) return fail("FINISH_SEND_FAILED")
        finishSent = true
        sink.onFinishSent()
    }

    private fun releaseCodec() {
        val enc = codec
        codec = null
        runCatching { enc?.end() }
    }

    private fun fail(code: String) {
        if (closed) return
        // The gate closes before onFailure runs, so calls made from that callback are ignored.
        close()
        sink.onFailure(code)
    }
}
