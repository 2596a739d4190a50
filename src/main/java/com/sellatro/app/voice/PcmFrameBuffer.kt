/*
 * FIFO byte queue that lets the encoder read and remove fixed-size frames from unevenly sized
 * input chunks without merging them into one array.
 */
package com.sellatro.app.voice

import java.util.ArrayDeque
import kotlin.math.min

internal class PcmFrameBuffer {
    private val chunks = ArrayDeque<ByteArray>()
    /**
     * Read position within the first chunk; bytes before it are already consumed.
     */
    private var offset = 0

    var size = 0
        private set

    fun append(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        // Copied so the caller may reuse its array.
        chunks.addLast(bytes.copyOf())
        size += bytes.size
    }

    fun peek(n: Int): ByteArray {
        require(n <= size)
        val out = ByteArray(n)
        var pos = 0
        var chunkOffset = offset
        for (chunk in chunks) {
            // E.g. with offset 300 in a 500-byte chunk, at most 200 bytes come from it before
            // moving on.
            val count = min(n - pos, chunk.size - chunkOffset)
            System.arraycopy(chunk, chunkOffset, out, pos, count)
            pos += count
            chunkOffset = 0
            if (pos == n) break
        }
        return out
    }

    fun consume(n: Int) {
        require(n <= size)
        var remaining = n
        while (remaining > 0) {
            val chunk = chunks.first
            val count = min(remaining, chunk.size - offset)
            offset += count
            remaining -= count
            if (offset == chunk.size) {
                chunks.removeFirst()
                offset = 0
            }
        }
        size -= n
    }

    fun clear() {
        chunks.clear()
        offset = 0
        size = 0
    }
}
