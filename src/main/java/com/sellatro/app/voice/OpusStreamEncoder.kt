/*
 * Turns raw PCM chunks into Opus packets through an OpusCodec made by codecFactory. begin()
 * creates the codec. encode() buffers input and offers it in whole 640-byte frames, returning the
 * packets ready so far. flush() pads and offers the rest, signals end of stream and waits for the
 * codec's end marker. end() closes the codec. Every public method locks the instance, which guards
 * the shared buffer, codec and timestamp.
 */
package com.sellatro.app.voice

import android.os.Build
import android.util.Log
import kotlin.math.min

class OpusStreamEncoder(
    private val codecFactory: () -> OpusCodec = { AndroidOpusCodec() },
    private val finishTimeoutMs: Long = 2_000L
) {
    private val pending = PcmFrameBuffer()
    private var codec: OpusCodec? = null
    private var active = false
    private var ended = false

    // Timestamp in microseconds for the next frame offered; it advances 20,000 per frame and
    // restarts at zero on begin.
    private var presentationUs = 0L

    val isActive: Boolean @Synchronized get() = active

    @Synchronized
    fun begin(): Boolean {
        end()
        return try {
            codec = codecFactory()
            active = true
            ended = false
            presentationUs = 0L
            true
        } catch (e: Exception) {
            Log.w(TAG, "Opus 创建失败: ${e.message}")
            end()
            false
        }
    }

    @Synchronized
    fun encode(pcm: ByteArray): List<ByteArray> {
        val c = codec ?: return emptyList()
        if (!active || ended) return emptyList()
        val packets = mutableListOf<ByteArray>()
        try {
            // Caps buffered input at 256,000 bytes (640 × 50 × 8, i.e. 400 frames or 8 s); going
            // over it fails the whole stream.
            if (pending.size + pcm.size > MAX_PENDING_BYTES) error("OPUS_BACKPRESSURE_LIMIT")
            pending.append(pcm)
            // 编码前先排空已完成的输出
            drain(c, packets, 0)
            while (pending.size >= FRAME_BYTES) {
                if (!c.offer(pending.peek(FRAME_BYTES), presentationUs, false)) {
                    // 编码器不接收：排空后剩余数据留待下次
                    drain(c, packets, 0)
                    break
                }
                pending.consume(FRAME_BYTES)
                presentationUs += 20 * 1000L
                // 每次入队后立即排空
                drain(c, packets, 0)
            }
        } catch (e: Exception) {
            fail(e)
            return emptyList()
        }
        return packets
    }

    @Synchronized
    fun flush(): List<ByteArray> {
        val c = codec ?: return emptyList()
        if (!active || ended) return emptyList()
        val packets = mutableListOf<ByteArray>()
        try {
            val deadline = System.nanoTime() + finishTimeoutMs * 1_000_000
            while (pending.size > 0) {
                val take = min(FRAME_BYTES, pending.size)
                // Pads a short final chunk with zeros to a full frame, e.g. 360 leftover bytes
                // plus 280 zeros.
                val input = pending.peek(take).copyOf(FRAME_BYTES)
                while (!c.offer(input, presentationUs, false)) {
                    checkDeadline(deadline)
                    drain(c, packets, 1_000)
                    Thread.sleep(1)
                }
                pending.consume(take)
                presentationUs += 20 * 1000L
                drain(c, packets, 0)
            }
            while (!c.offer(ByteArray(0), presentationUs, true)) {
                checkDeadline(deadline)
                drain(c, packets, 1_000)
                Thread.sleep(1)
            }
            // Keeps polling until the codec emits its end-of-stream item; one deadline bounds
            // every wait in this call.
            while (!drain(c, packets, 10_000)) checkDeadline(deadline)
            ended = true
        } catch (e: Exception) {
            fail(e)
            return emptyList()
        }
        return packets
    }

    @Synchronized
    fun end() {
        active = false
        pending.clear()
        runCatching { codec?.close() }
        codec = null
    }

    private fun fail(e: Exception) {
        active = false
        Log.w(TAG, "Opus 流失败，需整段恢复: ${e.message}")
    }

    private fun checkDeadline(deadline: Long) {
        if (System.nanoTime() >= deadline) error("OPUS_EOS_TIMEOUT")
    }

    // Collects packets until the codec has nothing more, and only the first poll waits timeoutUs.
    // Returns true once an end-of-stream item is seen, and false when a poll comes back empty.
    private fun drain(c: OpusCodec, out: MutableList<ByteArray>, timeoutUs: Long): Boolean {
        var timeout = timeoutUs
        while (true) {
            val item = c.poll(timeout) ?: return false
            timeout = 0
            item.bytes?.takeIf { it.isNotEmpty() }?.let { out += it }
            if (item.eos) return true
        }
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        /**
         * 20 ms at 16 kHz is 320 samples of 2 bytes, so 640 bytes per frame.
         */
        const val FRAME_BYTES = SAMPLE_RATE * 20 / 1000 * 2
        private const val TAG = "OpusEnc"

        private const val MAX_PENDING_BYTES = FRAME_BYTES * 50 * 8
        fun available() = Build.VERSION.SDK_INT >= 29
    }
}
